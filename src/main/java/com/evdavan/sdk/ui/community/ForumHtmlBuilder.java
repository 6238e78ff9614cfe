/*
 * Builds the HTML shown in the forum web view from a template asset and a thread's comments. The
 * constructor reads the template once. buildReplies turns each comment into a block of markup, and
 * buildPage fills the template's bracketed placeholders with the escaped thread title, the page
 * count, the script path and those blocks. buildReplies is static and takes a start index, so
 * later batches of replies can continue the numbering without a template.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

/**
 * 负责论坛内容展示的 Webview 的 html 构造器.
 */
public final class ForumHtmlBuilder {
	private String htmlTemplate;
	private Context context;
	private Theme theme;
	protected AccountManager accountManager;

	/**
	 * Reads the whole asset into one buffer sized by available(); on an IOException the trace is
	 * printed and htmlTemplate stays null.
	 */
	ForumHtmlBuilder(Context context, Theme theme, AccountManager accountManager) {
		this.context = context;
		this.theme = theme;
		this.accountManager = accountManager;
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("forum/forumWebView.html");
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			htmlTemplate = EncodingUtils.getString(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private static String formatDate(long time) {
		// A new formatter is built on every call, using the default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private static String escapeHtml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	private static String encodeUrl(String string) {
		try {
			if (string == null) {
				string = "";
			} else {
				string = string.replaceAll("=http://", URLEncoder.encode("=http://", "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * @param replyList 评论列表
	 * @param startIndex	评论起始下标
	 * @return	webview加载的评论列表
	 */
	public static String buildReplies(ArrayList<Comment> replyList,
                                      int startIndex) {
		StringBuilder stringBuilder = new StringBuilder();
		// The placeholders, in order, are: author id, script-escaped name, image index, avatar
		// URL, name, date, floor number, reply index, pid and message. The "#" inside sup is
		// stripped first, leaving sup empty. The message goes in without escaping.
		String replyTemplate = "<div class=\"reply\"><div class=\"title\" onclick=\"viewuserinfo('%d','%s');\"><div class=\"imgbox\"><a href=\"http://imageindex=%d\"><img src=\"%s\" onError=\"javascript:this.style.backgroundImage='url(file:///android_asset/images/sitestyle/tx.jpg)';\"/></a></div><div class=\"info\"><h2>%s</h2><p><span>%s</span></p></div><div class=\"floor\"><span>%s<sup>#</sup></span><a class=\"order\" href=\"http://replyindex=%d\"></a></div></div><div class=\"con\" onclick=\"replybypid('%d');\"><p>%s</p></div></div>".replace("#","");
		for (int i = 0; i < replyList.size(); i++) {
			Comment comment = replyList.get(i);
			String item = "";
			String author = escapeHtml(comment.getAuthor());
			// the name also goes into viewuserinfo's single-quoted script string: escaped for the script, then for the attribute
			String authorArg = comment.getAuthor() == null ? null : escapeHtml(comment.getAuthor().replace("\\", "\\\\").replace("'", "\\'"));
			String avatar = escapeHtml(comment.getAvatar());
			// Replies get image index -1 and reply index 0. Comments get i + startIndex for both,
			// e.g. the third comment with startIndex 20 gets 22.
			if (comment.isReply()) {	//回复
				item = String.format(replyTemplate, comment.getAuthorid(),authorArg,-1, avatar,
						author,formatDate(comment.getDbdateline()), comment.getNumber(), 0,
						comment.getPid(), comment.getMessage());
			} else {	//评论
				item = String.format(replyTemplate,comment.getAuthorid(),authorArg, i + startIndex, avatar,
						author,formatDate(comment.getDbdateline()), comment.getNumber(), i + startIndex,
						comment.getPid(), comment.getMessage());
			}
			stringBuilder.append(item);
		}
		// encodeUrl runs over the whole concatenation, messages included.
		return encodeUrl(stringBuilder.toString());
	}

	public String buildPage(ArrayList<Comment> replyList, int maxPage) {
		String html;
		String replies = buildReplies(replyList, 0);
		String page = htmlTemplate.replace("[WMDiscuzThreadName]", escapeHtml(theme.getTitle()));
		page = page.replace("[WMDiscuzThreadMaxPage]", Integer.toString(maxPage));
		page = page.replace("[WMDiscuzThreadJSPath]", accountManager.getForumJsPath());

		// With no replies, the content placeholder is left in the page unreplaced.
		if (TextUtils.isEmpty(page) || TextUtils.isEmpty(replies)) {
			html = page;
		} else {
			html = page.replace("[WMDiscuzThreadContext]", replies);
		}
		return html;
	}

}
