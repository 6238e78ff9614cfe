/*
 * Shows a grid of share choices and runs the one picked. onInitData reads the share fields from
 * the arguments and fills shareMethods with six ShareMethod entries, each pairing an icon, a label
 * and a click listener. ShareMethodAdapter feeds that list to the grid and attaches each listener
 * to its cell. Mail and SMS hand off to other apps through intents, and the weixin choices go
 * through EvdavanPlatform. Sina and Qzone either start a bind through AccountManager when the
 * account is not yet bound, or switch to the matching share screen with the fields in a bundle.
 */
package com.evdavan.sdk.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.CoreInterface;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ShareMethod;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;

public class SharePickerFragment extends BaseFragment {

    private ShareMethod mailShareMethod;
    private ShareMethod smsShareMethod;
    private ShareMethod sinaShareMethod;
    private ShareMethod qzoneShareMethod;
    private ShareMethod weixinFriendShareMethod;
    private ShareMethod weixinCommunityShareMethod;
    private RelativeLayout pickerLayout;
    private GridView pickerGrid;

    /**
     * Current account, refreshed in onInitData and onResume. When it is null, the Sina and Qzone
     * choices do nothing.
     */
    Account account;
    String shareTitle;
    String shareUrl;
    String shareContent;
    String sharePicUrl;
    String sharePicPath;

    /**
     * Insertion order is the grid order: mail, SMS, Sina, Qzone, weixin friend, weixin community.
     */
    private ArrayList<ShareMethod> shareMethods = new ArrayList<ShareMethod>();

    /**
     * View holder whose fields ViewInjector fills by resource name; it is stored in the cell's tag
     * so that recycled cells skip the lookups.
     */
    final class ShareMethodHolder {
        @ResourceId(name = "picker_method_layout", type = "id")
        LinearLayout itemLayout;
        @ResourceId(name = "picker_method_icon", type = "id")
        ImageView iconView;
        @ResourceId(name = "picker_method_description", type = "id")
        TextView descriptionView;
    }

    /**
     * Adapter over shareMethods; each position doubles as its item id.
     */
    final class ShareMethodAdapter extends BaseAdapter {

        private Context context;

        public ShareMethodAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return shareMethods.size();
        }

        @Override
        public final Object getItem(int position) {
            return shareMethods.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            // A new cell is inflated and injected only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(getResId("lib_item_share_method_picker", "layout"),
                        null);
                ShareMethodHolder shareMethodHolder = new ShareMethodHolder();
                ViewInjector.inject(shareMethodHolder, convertView);
                convertView.setTag(shareMethodHolder);
            }
            ShareMethodHolder holder = (ShareMethodHolder) convertView.getTag();
            ShareMethod shareMethod = shareMethods.get(position);
            if (shareMethod != null) {
                holder.iconView.setBackgroundResource(shareMethod.getIcon());
                holder.descriptionView.setText(shareMethod.getDescription());
                holder.itemLayout.setOnClickListener(shareMethod.getOnClickListener());
            }

            return convertView;
        }

    }

    /**
     * Sends the share title as the subject and the content as the text, and attaches the picture
     * as a file URI when there is a picture path. Each setType replaces the previous one, so with
     * a picture the type ends as message/rfc822. The picker closes right after the chooser starts.
     */
    private void shareByMail() {
        final Intent sender = new Intent(Intent.ACTION_SEND);
        sender.setType("text/plain");
        sender.putExtra(Intent.EXTRA_EMAIL, "");
        sender.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        sender.putExtra(Intent.EXTRA_TEXT, shareContent);
        if (!TextUtils.isEmpty(sharePicPath)) {
            Uri uri = Uri.parse("file://" + sharePicPath);
            sender.putExtra(Intent.EXTRA_STREAM, uri);
            sender.setType("image/*");
            sender.setType("message/rfc822");
        }
        startActivity(Intent.createChooser(sender, "请选择邮件发送软件"));
        goBack();
    }

    private void shareBySms() {
        // smsto: with no number leaves the recipient for the user to fill in. If no app handles
        // the intent, startActivity throws ActivityNotFoundException, which the SMS click listener
        // catches.
        Uri smsToUri = Uri.parse("smsto:");
        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        smsIntent.putExtra("sms_body", shareContent);
        startActivity(smsIntent);
        goBack();
    }

    /**
     * Requires non-empty content; a null account does nothing and shows no toast. If the bind info
     * has not arrived yet, it asks the user to retry. Otherwise it either starts the bind or opens
     * the Weibo share screen with the content and picture path.
     */
    private void shareToSina() {
        if (!TextUtils.isEmpty(shareContent)) {
            if (account != null) {
                if (account.getBindInfo() == null) {
                    ToastUtil.show(mContext, "暂未获取到用户绑定信息，请稍候再试...");
                } else {
                    if (!account.getBindInfo().isSinaBind()) {
                        HashMap<String, String> shareParams = new HashMap<String, String>();
                        shareParams.put("share_content", shareContent);
                        shareParams.put("share_pic_path", sharePicPath);
                        // If Sina is not yet bound, this starts the Sina binding (BIND_SINA) and
                        // passes the share fields, so the bind screen can share once binding
                        // succeeds.
                        AccountManager.getInstance().bindThirdParty(mContext, CoreInterface.BIND_SINA, shareParams);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("share_content", shareContent);
                        bundle.putString("share_pic_path", sharePicPath);
                        switchFragment("shareToWeiboFragment", bundle);
                    }
                }
            }
        } else {
            ToastUtil.show(mContext, "没有要分享的内容！");
        }
    }

    /**
     * Requires a non-empty title, link and content. The summary is always sent as an empty string,
     * and the picture URL may be null. The account and bind-info cases behave as in shareToSina.
     */
    private void shareToQzone() {
        if (!TextUtils.isEmpty(shareTitle) && !TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(shareContent)) {
            if (account != null) {
                if (account.getBindInfo() == null) {
                    ToastUtil.show(mContext, "暂未获取到用户绑定信息，请稍候再试...");
                } else {
                    if (!account.getBindInfo().isQzoneBind()) {
                        HashMap<String, String> shareParams = new HashMap<String, String>();
                        shareParams.put("share_title", shareTitle);
                        shareParams.put("share_url", shareUrl);
                        shareParams.put("share_content", shareContent);
                        shareParams.put("share_summary", "");
                        shareParams.put("share_pic_url", sharePicUrl);
                        // BIND_QZONE is the Qzone binding, matching the bind type values used by the
                        // bind screen.
                        AccountManager.getInstance().bindThirdParty(mContext, CoreInterface.BIND_QZONE, shareParams);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("share_title", shareTitle);
                        bundle.putString("share_url", shareUrl);
                        bundle.putString("share_content", shareContent);
                        bundle.putString("share_summary", "");
                        bundle.putString("share_pic_url", sharePicUrl);
                        switchFragment("shareToQzoneFragment", bundle);
                    }
                }
            }
        } else {
            ToastUtil.show(mContext, "分享的标题、链接、评论内容不能为空！");
        }
    }

    @Override
    protected void onInitData() {
        setHiddenTopTitle(true);

        account = mCorePlatform.getCurrentAccount(mContext);

        if (getArguments() != null) {
            shareTitle = getArguments().getString("share_title");
            shareUrl = getArguments().getString("share_url");
            shareContent = getArguments().getString("share_content");
            sharePicUrl = getArguments().getString("share_pic_url");
            sharePicPath = getArguments().getString("share_pic_path");
        }
        // Clearing first keeps repeated onInitData calls from adding the six entries twice.
        shareMethods.clear();
        mailShareMethod = new ShareMethod(getResId("lib_mail_share_icon", "drawable"), "邮箱");
        mailShareMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                shareByMail();
            }
        });
        shareMethods.add(mailShareMethod);

        smsShareMethod = new ShareMethod(getResId("lib_message_share_icon", "drawable"), "短信");
        smsShareMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                try {
                    shareBySms();
                } catch (ActivityNotFoundException e) {
                    ToastUtil.show(mContext, "该设备不支持短信服务");
                }
            }
        });
        shareMethods.add(smsShareMethod);

        sinaShareMethod = new ShareMethod(getResId("lib_sina_share_icon", "drawable"), "新浪微博");
        sinaShareMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                shareToSina();
            }
        });
        shareMethods.add(sinaShareMethod);

        qzoneShareMethod = new ShareMethod(getResId("lib_qzone_share_icon", "drawable"), "QQ空间");
        qzoneShareMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                shareToQzone();
            }
        });
        shareMethods.add(qzoneShareMethod);

        weixinFriendShareMethod = new ShareMethod(getResId("lib_weixin_friend_icon", "drawable"), "微信好友");
        weixinFriendShareMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The weixin choices skip the bind check and the picture path, passing the link,
                // title, content and picture URL, and then close the picker.
                EvdavanPlatform.getInstance().shareToWeixinFriend(mContext, shareUrl, shareTitle, shareContent,
                        sharePicUrl);
                goBack();
            }
        });
        shareMethods.add(weixinFriendShareMethod);

        weixinCommunityShareMethod = new ShareMethod(getResId("lib_weixin_friend_community_icon", "drawable"), "微信朋友圈");
        weixinCommunityShareMethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                EvdavanPlatform.getInstance().shareToWeixinCommunity(mContext, shareUrl, shareTitle, shareContent,
                        sharePicUrl);
                goBack();
            }
        });
        shareMethods.add(weixinCommunityShareMethod);

    }

    @Override
    protected View onInitView(View view) {
        setBackgroundTransparent();
        view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_share_method_picker", "layout"),
                null);
        pickerGrid = (GridView) view.findViewById(getResId("picker_view", "id"));
        pickerGrid.setAdapter(new ShareMethodAdapter(mContext));

        pickerLayout = (RelativeLayout) view.findViewById(getResId("picker_layout", "id"));
        // Any touch that reaches picker_layout closes the picker; returning false leaves the event
        // unconsumed.
        pickerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                goBack();
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the account on each resume, so the Sina and Qzone choices read the account as it
        // is now rather than the copy taken in onInitData.
        account = mCorePlatform.getCurrentAccount(mContext);
        hiddenInputKeyboard();
    }

}
