/*
 * Shows one forum thread and lets the user reply to it. Posts are loaded page by page on
 * AsyncTasks through ApiService and shown in a JavaScript-enabled WebView. Page 1 is loaded as a
 * full HTML document from ForumHtmlBuilder. Later pages and new replies are pushed into that
 * loaded document through javascript: URLs in loadPageData. ThemeWebViewClient intercepts links in
 * the page and turns marker URLs into actions: pick a post to reply to, open a profile, load the
 * next page, or show an image in a second, zoomable WebView. The fields comments, currentPage,
 * maxPage, isAscending and replyIndex are shared across these paths, and LoadPostsTask also writes
 * maxPage, section and replyLimit from its worker thread.
 */
package com.evdavan.sdk.ui.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.util2.ResourceUtils;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.CustomWebView;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeDetailFragment extends BaseFragment {

    /**
     * Popup labels for menu positions 0 to 2, which showMenuPopUp handles. This array is shown
     * while isAscending is true, so its third entry offers the switch to descending order.
     */
    private static final String[] menuItemsReverse = {"我的资料","收藏本帖", "倒序查看" };//倒序
    /**
     * Shown while isAscending is false, so position 2 then switches back to ascending order.
     */
    private static final String[] menuItemsForward = {"我的资料","收藏本帖", "正序查看" };//正序

    @ResourceId(name = "lib_goback", type = "id")
    private TextView backButton;
    @ResourceId(name = "lib_title", type = "id")
    private TextView titleText;
    @ResourceId(name = "lib_top_refresh", type = "id")
    private ImageButton refreshButton;
    @ResourceId(name = "lib_top_more", type = "id")
    private ImageButton moreButton;
    @ResourceId(name = "lib_comment_webview", type = "id")
    private volatile CustomWebView commentWebView;
    /**
     * A second WebView that shows one image full-screen. While it is visible, onBackPressed hides
     * it instead of leaving the fragment.
     */
    @ResourceId(name = "lib_image_big", type = "id")
    private WebView imageWebView;
    @ResourceId(name = "lib_reply_edit", type = "id")
    EditText replyEdit;
    @ResourceId(name = "lib_image_camera", type = "id")
    private ImageView cameraImage;
    @ResourceId(name = "lib_reply_button", type = "id")
    private Button replyButton;
    @ResourceId(name = "lib_wrap_gallery_layout", type = "id")
    private View galleryLayout;
    @ResourceId(name = "lib_image_gallery", type = "id")
    private Gallery gallery;

    private GalleryAdapter galleryAdapter;
    ProgressDialog progressDialog;
    private Section section;
    private Theme theme;
    /**
     * Every post loaded so far, in display order. A refresh replaces it and a later page extends
     * it. Offsets passed to buildReplies are computed from its size.
     */
    private ArrayList<Comment> comments;
    /**
     * Index into comments of the post being replied to. A value of 0 or less means the reply goes
     * to the thread itself. It is reset to 0 after a reply result of 0 or 2.
     */
    private int replyIndex;

    
    /**
     * Set once a reply has been appended, so the next onPageFinished of the comment view starts
     * polling for content height. Message 100 clears it.
     */
    private boolean pendingScroll = false;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 100 calls pageDown(true), which scrolls the comment view to the bottom so
            // the newly appended reply is visible.
            switch (msg.what) {
                case 100:
                    commentWebView.pageDown(true);
                    pendingScroll = false;
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Holds the images picked for the next reply. galleryAdapter is built over the same item list,
     * so clearing the list and calling refreshGallery updates the strip.
     */
    ImagePicker galleryManager;
    /**
     * Non-null while a reply is being sent. The reply button starts a new task only when this is
     * null or cancelled, so a second tap cannot post the same reply twice.
     */
    ReplySubmitTask replyTask;
    private ForumHtmlBuilder htmlBuilder;
    /**
     * Byte-length bounds for a reply, replaced on each thread load. If none is set,
     * checkReplyLength installs 10 and 10000.
     */
    private ReplyLimit replyLimit;
    /**
     * Becomes true after a successful reply. Leaving the fragment then sets activity result 30.
     */
    private boolean hasReplied;
    
    /**
     * Wraps one image URL in a page that centers the image with WebKit box layout at 90% width.
     * The URL is HTML-encoded so that a quote or ampersand in it cannot end the single-quoted src
     * attribute.
     */
    public static String buildImageHtml(String url) {
        StringBuilder sb = new StringBuilder(100);
        sb.append("<html>")
                .append("<head>")
                .append("<style type=\"text/css\">")
                .append("html,body{padding:0;margin:0;width:100%;height:100%;display: -webkit-box;-webkit-box-orient: horizontal;-webkit-box-pack: center;-webkit-box-align: center;}")
                .append(".center {width: 90%;display: -webkit-box;-webkit-box-orient: horizontal;-webkit-box-pack: center;-webkit-box-align: center;}")
                .append("</style>").append("</head>").append("<body>").append("<img class=\"center\" src='" + TextUtils.htmlEncode(url) + "'/>")
                .append("</body>").append("</html>");
        return sb.toString();
    }

    /**
     * Sort order and page number sent with each load. A refresh or a change of order resets
     * currentPage to 1, so the whole page is rebuilt.
     */
    boolean isAscending = true;
    int currentPage = 1;
    /**
     * Page count from the last successful load, clamped to at least 1. It is passed to the page
     * script with each appended page.
     */
    private int maxPage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handed on. galleryManager decides from requestCode what the
        // result holds, then the strip is refreshed to show the new image.
        if (resultCode == Activity.RESULT_OK) {
            galleryManager.handleResult(requestCode, data);
            refreshGallery();
        }
    }
    @Override
    protected void onInitData() {
        setHiddenTopTitle(true);
        if (getArguments() != null) {
            // The section and theme arrive as parcelables under "subject" and "theme". The HTML
            // builder is created for this theme.
            section = getArguments().getParcelable("subject");
            theme = getArguments().getParcelable("theme");
        }
        htmlBuilder = new ForumHtmlBuilder(mContext, theme, mCorePlatform);
    }

    @Override
    protected void onInitRequest() {
        // The first load asks for page 1 in the current order with refresh set, so its posts
        // become the whole comment list.
        new LoadPostsTask(currentPage, isAscending, true).execute();
    }

    @Override
    protected void onInitTitle() {
        titleText.setText(section.getForumName());
    }

    @Override
    protected View onInitView(View contentView) {
        // The layout is inflated by resource name and replaces the contentView passed in. The
        // injector must run before any of the views below are used.
        contentView = mActivity.getLayoutInflater().inflate(
                ResourceUtils.getResourceId(mContext, "lib_fragment_theme_detail", "layout"), null);
        ViewInjector.inject(this, contentView);

        galleryManager = new ImagePicker(mContext);
        galleryAdapter = new GalleryAdapter(mContext, galleryManager.getItems());
        gallery.setAdapter(galleryAdapter);

        // Wide viewport and overview mode let the generated image page fit the screen, and pinch
        // zoom stays on.
        WebSettings webSettings = imageWebView.getSettings();
        webSettings.setSupportZoom(true);// support zooming
        webSettings.setBuiltInZoomControls(true);// can zoom in and out
        webSettings.setLoadWithOverviewMode(true);// adapt to screen
        webSettings.setUseWideViewPort(true);// adapt image size
        // From API 11 (HONEYCOMB) the on-screen zoom buttons can be switched off directly. Below that, the
        // WebView's private mZoomButtonsController is replaced by one whose controls are hidden.
        // If the field is missing or inaccessible, the error is only printed and the default
        // buttons remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(false);
        else {
            // power off zoom buttons under android2.x
            try {
                Field field = WebView.class.getDeclaredField("mZoomButtonsController");
                field.setAccessible(true);
                ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(imageWebView);
                mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
                try {
                    field.set(imageWebView, mZoomButtonsController);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        // While an image page loads, the image viewer shows the fragment's shared progress dialog
        // and dismisses it once the page has finished.
        imageWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.setMessage("正在加载，请稍候...");
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });

        // JavaScript is needed because loadPageData drives the page by calling javascript: URLs.
        commentWebView.getSettings().setJavaScriptEnabled(true);
        commentWebView.setWebViewClient(new ThemeWebViewClient());
        // One third of the display width is passed to the custom view. For example, a display 1080
        // pixels wide gives 360.
        int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        commentWebView.setGobackWidth(width/3);
        commentWebView.setWebChromeClient(new DialogChromeClient());
       
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // The custom view's go-back gesture goes through the same onBackPressed as the back
        // button, so the prompt about unsent content applies to both.
        commentWebView.setGoBackListener(new CustomWebView.onGoBackListener() {
            @Override
            public void finish() {
                onBackPressed();
            }
        });
        
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh starts again from page 1 in the current order and replaces the list.
                // It is skipped when checkNetwork reports no connection.
                if (NetworkHelper.getInstance(mContext).checkNetwork()) {
                    currentPage = 1;
                    new LoadPostsTask(currentPage, isAscending, true).execute();
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenuPopUp(v);
            }
        });

        cameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryManager.showDialog();
            }
        });

        replyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A network type of -1 is treated as offline. Otherwise the text must pass
                // checkReplyLength before a single ReplySubmitTask is started.
                if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
                    ToastUtil.show(mContext, "请检查网络连接");
                } else {
                    String content = replyEdit.getText().toString();
                    if (checkReplyLength(content)) {
                        if (null == replyTask || replyTask.isCancelled()) {
                            replyTask = new ReplySubmitTask(content);
                            replyTask.execute();
                        }
                    }
                }
            }

        });

        return contentView;
    }
    
    /**
     * Measures the reply in GBK bytes, not characters, against replyLimit. With the defaults, five
     * Chinese characters are 10 bytes and pass, while four are 8 bytes and fail. Each ASCII
     * character counts as one byte. Empty text, and an encoding that cannot be found, both return
     * false. Every failure except the encoding one shows a toast with the limit that was broken.
     */
    final boolean checkReplyLength(String content) {
        if (!TextUtils.isEmpty(content)) {
            if (replyLimit == null) {
                replyLimit = new ReplyLimit();
                replyLimit.setMaxpostsize(10000);
                replyLimit.setMinpostsize(10);
            }
            try {
                int length = content.getBytes("GBK").length;
                if (length < replyLimit.getMinpostsize()) {
                    ToastUtil.show(mContext, String.format("回帖内容不得少于%d个字符",
                            replyLimit.getMinpostsize()));
                    return false;
                } else if (length > replyLimit.getMaxpostsize()) {
                    ToastUtil.show(mContext, String.format("回帖内容不得大于%d个字符",
                            replyLimit.getMaxpostsize()));
                    return false;
                } else {
                    return true;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            ToastUtil.show(mContext, "回帖内容不能为空");
            return false;
        }
    }

    /**
     * Shows the attachment strip when there are items and selects the last one, so the most
     * recently added image is in view. It hides the strip when the list is empty.
     */
    private void refreshGallery() {
        if (!galleryManager.getItems().isEmpty()) {
            if (galleryLayout.getVisibility() == View.GONE) {
                galleryLayout.setVisibility(View.VISIBLE);
            }
            galleryAdapter.notifyDataSetChanged();
            if (galleryManager.getItems().size() > 0) {
                gallery.setSelection(galleryManager.getItems().size() - 1);
            }
        } else {
            if (galleryLayout.getVisibility() == View.VISIBLE) {
                galleryLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the image viewer. After that, unsent text or images
        // lead to a confirmation dialog; otherwise the fragment goes back at once. In both cases
        // result 30 is set first if a reply has succeeded.
        if (imageWebView.getVisibility() == View.VISIBLE) {
            imageWebView.setVisibility(View.GONE);
        } else {
            boolean hasData = (galleryManager.getItems() != null && !galleryManager.getItems()
                    .isEmpty())
                    || !TextUtils.isEmpty(replyEdit.getText().toString());
            if (hasData) {
                if (hasReplied) {
                    getActivity().setResult(30);
                }
                showAlertDialog("提示", "还有尚未发布的内容，确认离开当前界面？");
            } else {
                if (hasReplied) {
                    getActivity().setResult(30);
                }
                goBack();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed so its window does not outlive the activity. Removing every
        // handler callback stops the height poll and any pending message 100 from touching the
        // destroyed views.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Appends rendered posts to the loaded page. Each call is a separate javascript: URL. The
     * globals page, maxPage and data are assigned first, and setdata(true) is called last.
     */
    private void loadPageData(int currentPage, int maxPage, String contentFragment) {
        // escape for use inside a single-quoted JavaScript string
        contentFragment = contentFragment.replace("\r", "").replace("\n", "").replace("\b", "").replace("\\", "\\\\").replace("'", "\\'");
        commentWebView.loadUrl(String.format("javascript:page=%d", currentPage));
        commentWebView.loadUrl(String.format("javascript:maxPage=%d", maxPage));
        commentWebView.loadUrl(String.format("javascript:data='%s'", contentFragment));
        commentWebView.loadUrl("javascript:setdata(true)");
    }

    final class ThemeWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a page finished after a reply starts the poll. Ordinary loads leave the scroll
            // position alone.
            if (pendingScroll) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 200 ms on the UI thread, the only one the WebView may be called
                        // on, until the page has laid out some content. It then posts message 100
                        // half a second later, so pageDown has something to scroll. onDestroy ends
                        // the polling.
                        if (commentWebView.getContentHeight() == 0) {
                            handler.postDelayed(this, 200);
                        } else {
                            handler.sendEmptyMessageDelayed(100, 500);
                        }
                    }
                });
            }
        }

        /**
         * The URL is percent-decoded as UTF-8 first so the marker tests below match. The tests run
         * in order, and the method returns true for every URL, so the comment view never navigates
         * away by itself. A URL that matches no test is consumed with no action.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 按utf-8解码
            try {
                url = URLDecoder.decode(url,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The number after the marker picks the post. For example, replyindex=3 sets
            // replyIndex to 3 and puts that comment's floor number in the hint, while 0 or a
            // negative value targets the thread. The keyboard is then opened on the reply box.
            if (url.contains("http://replyindex=")) {
                try {
                    String indexString = StringUtil.findMatch("(?<=http://replyindex=)-?\\d+(?>=/)?", url);
                    replyIndex = Integer.parseInt(indexString);
                    if (replyIndex > 0) {
                        replyEdit.setHint(String.format("回复%s楼", comments.get(replyIndex).getNumber()));
                    } else {
                        replyEdit.setHint("回复主题");
                    }

                    replyEdit.requestFocus();
                    mInputMethodManager.showSoftInput(replyEdit, 0);

                } catch (NumberFormatException e) {
                    Logger.error("ThemeDetailFragment", "error when try to jump to url:" + url
                            + "\n, error:" + e.getMessage());
                    Toast.makeText(mContext, "数据异常了，请稍候重试", Toast.LENGTH_SHORT).show();
                }
            } else if (url.contains("http://imageindex=")) {
                try {
                    String indexString = StringUtil.findMatch("(?<=http://imageindex=)-?\\d+(?>=/)?", url);
                    int imageIndex = Integer.parseInt(indexString);
                    Bundle bundle = new Bundle();
                    if(imageIndex < 0){
                        bundle.putInt("uid", Integer.parseInt(mCorePlatform.getForumAccount(mContext).getMemberUid()));
                    }else{
                        bundle.putSerializable("uid", comments.get(imageIndex).getAuthorid());
                    }
                    switchFragment("forumInfoFragment", bundle);
                } catch (NumberFormatException e) {
                    Logger.error("ThemeDetailFragment", "error when try to jump to url:" + url 
                            + "\n, error:" + e.getMessage());
                    Toast.makeText(mContext, "数据异常了，请稍候重试", Toast.LENGTH_SHORT).show();
                }
            } else if (url.contains("type=nextpage")) {
                currentPage++;
                new LoadPostsTask(currentPage, isAscending, false).execute();
            } else if (url.contains("http://imageurl=")) {
                // The image address is everything after the first '='. An address whose own query
                // contains '=' therefore keeps its query intact.
                String realUrl = url.substring(url.indexOf('=') + 1);
                if (!TextUtils.isEmpty(realUrl)) {
                    imageWebView.clearView();
                    imageWebView.loadDataWithBaseURL(null, buildImageHtml(realUrl), "text/html",
                            null, null);
                    imageWebView.setVisibility(View.VISIBLE);
                }
            } else if (url.contains("http://")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            return true;
        }

       
    }

    final class DialogChromeClient extends WebChromeClient {

        /**
         * A page alert is shown as a native dialog, and the result is confirmed right away, so the
         * script goes on without waiting for the button.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示").setMessage(message).setPositiveButton("确定", null);
            builder.create().show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {
            new AlertDialog.Builder(mContext).setTitle("提示").setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    /**
     * Sends one reply: it uploads each picked image as an attachment, then posts the text with the
     * attachment ids. On success it parses the posts the server returns and marks them as replies.
     */
    final class ReplySubmitTask extends AsyncTask<Integer, Integer, Object> {
        private String content;
        /**
         * The fragment's progressDialog field is pointed at this dialog too, so onDestroy dismisses
         * it.
         */
        private ProgressDialog progressDialog;
        private ArrayList<Comment> replyComments;

        public ReplySubmitTask(String content) {
            this.content = content;
        }

        @Override
        protected Object doInBackground(Integer... params) {
            // The pid of the target post is read even for a reply to the thread, where replyIndex
            // 0 is the first post.
            int postId = comments.get(replyIndex).getPid();
            ApiService apiService = new ApiService(mContext);
            HashMap<String, String> extParams = null;
            // For a reply to a post, extra reply parameters are fetched. If none come back, the
            // text is prefixed with a label naming the floor number and a line break.
            if (replyIndex > 0) {
                extParams = apiService.getReplyContent(section.getFid(), theme.getId(), postId);
                if (extParams == null || extParams.isEmpty()) {
                    content = String
                            .format("回复%s楼：\r\n%s", comments.get(replyIndex).getNumber(), content);
                }
            }
            ArrayList<Integer> attachments = new ArrayList<Integer>();
            if (galleryManager.getItems() != null && !galleryManager.getItems().isEmpty()) {
                for (GalleryItem item : galleryManager.getItems()) {
                    int attachId = apiService.uploadAttachment(section.getFid(),
                            item.getFilePath());
                    // Uploads that return an id of 0 or less are dropped, and the reply is still
                    // sent with the rest.
                    if (attachId > 0) {
                        attachments.add(attachId);
                    }
                }
            }
            String resultJson = apiService.sendReply(section.getFid(), theme.getId(),
                    content, extParams, attachments);
            ForumResult result = ForumJsonParser.parseForumResult(resultJson);
            if (result.getCode() == 0) {
                replyComments = ForumJsonParser.parseCommentList(resultJson, mContext);
                for (Comment comment : replyComments) {
                    comment.setReply(true);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            ForumResult result = (ForumResult) taskResult;
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }            
            switch (result.getCode()) {
                case 0:
                    // Setting pendingScroll before loadPageData lets a following onPageFinished
                    // poll and scroll. The delayed message 100 also scrolls and clears the flag.
                    pendingScroll = true;
                    loadPageData(currentPage, maxPage,
                            ForumHtmlBuilder.buildReplies(replyComments, comments.size() - replyComments.size()));
                    
                    handler.sendEmptyMessageDelayed(100, 500);
                    replyIndex = 0;
                    replyEdit.setText("");
                    replyEdit.setHint("回复主题");
                    // The item list is shared with the adapter, so clearing it here and then
                    // calling refreshGallery empties and hides the strip.
                    galleryManager.getItems().clear();
                    refreshGallery();
                    ToastUtil.show(mContext, "回复成功");
                    mInputMethodManager.hideSoftInputFromWindow(replyButton.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    hasReplied = true;
                    break;
                case 2:
                    replyIndex = 0;
                    replyEdit.setText("");
                    replyEdit.setHint("回复主题");
                    galleryManager.getItems().clear();
                    refreshGallery();
                    ToastUtil.show(mContext, result.getMessageStr());
                    mInputMethodManager.hideSoftInputFromWindow(replyButton.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                default:
                    ToastUtil.show(mContext, result.getMessageStr());
                    break;
            }
            replyTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is also stored in the fragment field, so onDestroy and the load callbacks
            // can dismiss it.
            progressDialog = ThemeDetailFragment.this.progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("正在发表回复");
            progressDialog.show();
        }

    }

    /**
     * Result codes are -1 for an empty response, 1 when the response holds no comments and 0 on
     * success. When refresh is true the loaded list replaces the fragment's comments; when
     * false it is added to them.
     */
    final class LoadPostsTask extends AsyncTask {
        /**
         * This page's posts only. The fragment's full list of the same name is reached through
         * ThemeDetailFragment.this.
         */
        private ArrayList<Comment> comments;
        private int page;
        private boolean ascending;
        /**
         * Default toast text, replaced by the server's message when an empty page carries one.
         */
        private String errorMessage = "网络连接失败，请稍候再试";
        private boolean refresh;

        public LoadPostsTask(int page, boolean ascending, boolean refresh) {
            this.page = page;
            this.ascending = ascending;
            this.refresh = refresh;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            String jsonString = new ApiService(mContext).viewThread(theme.getId(), page, ascending);
            if (TextUtils.isEmpty(jsonString)) {
                return -1;
            } else {
                String title = ForumJsonParser.parseThemeTitle(jsonString);
                // The thread title and reply limits are updated from every non-empty response,
                // even when it holds no posts.
                theme.setTitle(title);
                comments = ForumJsonParser.parseCommentList(jsonString, mContext);
                replyLimit = ForumJsonParser.parseReplyLimit(jsonString);

                if (comments.isEmpty()) {
                    ForumResult result = ForumJsonParser.parseForumResult(jsonString);
                    if (!TextUtils.isEmpty(result.getMessageStr())) {
                        errorMessage = result.getMessageStr();
                    }
                    return 1;
                } else {
                    Section section = ForumJsonParser.parseSection(jsonString);
                    // The section is replaced only when the response carries one, so the title set
                    // later stays valid.
                    if (section != null) {
                        ThemeDetailFragment.this.section = section;
                    }
                    maxPage = ForumJsonParser.parsePageCount(jsonString);
                    Logger.debug("maxPage:" + maxPage);
                    // A page count of 0 or less is clamped, so a count of 0 becomes 1.
                    if (maxPage <= 0) {
                        maxPage = 1;
                    }
                    return 0;
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The shared dialog is dismissed first, whichever outcome follows.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            switch ((Integer) result) {
                case -1:
                case 1:
                    ToastUtil.show(mContext, errorMessage);
                    // The failed page is stepped back. For example, a failed load of page 3 leaves
                    // currentPage at 2, so the next next-page link asks for page 3 again.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    // With no posts loaded at all there is nothing to show, so the fragment goes
                    // back.
                    if (ThemeDetailFragment.this.comments == null || ThemeDetailFragment.this.comments.isEmpty()) {
                        goBack();
                    }
                    break;
                case 0:
                    // A refresh, or a first load, replaces the list. A later page is appended to
                    // it.
                    if(refresh || ThemeDetailFragment.this.comments == null){
                        ThemeDetailFragment.this.comments = comments;
                    }else{
                        ThemeDetailFragment.this.comments.addAll(comments);
                    }
                    // Page 1 loads as a complete document. Later pages are appended with an offset
                    // equal to the size of the list before them: after 20 posts and a page of 20
                    // more, the offset is 40 − 20 = 20.
                    if (currentPage == 1) {
                        String html = htmlBuilder.buildPage(comments, maxPage);
                        if (!TextUtils.isEmpty(html)) {
                            commentWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                            // The title is set again because the load may have replaced the
                            // section.
                            titleText.setText(section.getForumName());
                        }
                    } else {
                        loadPageData(currentPage, maxPage,
                                ForumHtmlBuilder.buildReplies(comments, ThemeDetailFragment.this.comments.size() - comments.size()));
                    }
                    break;

                default:
                    break;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every load creates a new dialog and stores it in the fragment's field, where the
            // callbacks and onDestroy dismiss it.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("正在获取数据，请稍候...");
            progressDialog.show();
        }

    }
    
    /**
     * Adds the thread to the user's favorites. Result code 0 shows a success toast; any other code
     * shows the server's message.
     */
    private final class FavoriteTask extends AsyncTask{
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return new ApiService(mContext).addFavorite(theme.getId());
        }

        @Override
        protected void onPostExecute(Object result) {
            ForumResult forumResult = (ForumResult) result;
            super.onPostExecute(forumResult);
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            switch (forumResult.getCode()) {
                case 0:
                    ToastUtil.show(mContext, "成功收藏本帖");
                    break;
                default:
                    ToastUtil.show(mContext, forumResult.getMessageStr());
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shares the fragment's dialog field, so onDestroy can dismiss it while the request is
            // running.
            progressDialog = ThemeDetailFragment.this.progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("正在收藏本帖");
            progressDialog.show();
        }
        
    }

    @Override
    protected void showMenuPopUp(View v) {
        // The popup is built once and reused. Only its labels change when the sort order is
        // switched.
        if(null == mHiddenPopUp){
            mHiddenPopUp = new HiddenPopUp(mContext);
            mHiddenPopUp.setBackground(getResDrawableId("lib_menu_hiddenpop_bg_1"));
            mHiddenPopUp.setItems(menuItemsReverse);
            mHiddenPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mHiddenPopUp.hidePopupWindow();
                    switch (position) {
                        case 0://资料
                            Bundle bundle = new Bundle();
                            // Position 0 opens the profile of the platform's current account,
                            // passing its user id as uid.
                            bundle.putInt("uid", EvdavanPlatform.getInstance()
                                    .getCurrentAccount(mContext).getUserId());
                            switchFragment("forumInfoFragment", bundle);
                            break;
                        case 1://收藏
                            if(NetworkHelper.getInstance(mContext).checkNetwork()){
                                new FavoriteTask().execute();
                            }
                            break;
                        case 2://切换正序/倒序查看
                            // Switching the order flips isAscending, resets to page 1, swaps the
                            // labels so position 2 offers the opposite order, and reloads with
                            // refresh so the list is replaced.
                            if(NetworkHelper.getInstance(mContext).checkNetwork()){
                                isAscending = !isAscending;
                                currentPage = 1;
                                if (isAscending) {
                                    mHiddenPopUp.setItems(menuItemsReverse);
                                } else {
                                    mHiddenPopUp.setItems(menuItemsForward);
                                }
                                new LoadPostsTask(currentPage, isAscending, true).execute();
                            }
                            break;

                        default:
                            break;
                    }
                }
                
            });
        }
        mHiddenPopUp.showAndHide(v);
    }
}
