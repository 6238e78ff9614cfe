/*
 * Shares a webpage link to WeChat, either to a chat or to the timeline. The constructor keeps the
 * application context, creates and registers the IWXAPI with the app id, and builds a Handler that
 * turns message codes into toasts. shareWebpage starts a ShareTask, whose background step
 * downloads an optional thumbnail, builds the request, picks the scene and sends it. Problems are
 * reported through the handler: code 1 means the send failed and code 2 means the timeline is not
 * supported.
 */
package com.evdavan.sdk.tencent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evdavan.sdk.net.HttpClient;
import com.evdavan.sdk.net.HttpRequest;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * 微信分享工具类
 */
public final class WeixinShareHelper {
	private Context context;
	private IWXAPI api;
	private Handler handler;
	/**
	 * Static, so each new helper overwrites the id shared by all instances.
	 */
	private static String appId;

	public WeixinShareHelper(Context context, String appId) {
		// Only the application context is kept, so the helper holds no reference to the activity
		// that created it.
		this.context = context.getApplicationContext();
		WeixinShareHelper.appId = appId;

		api = WXAPIFactory.createWXAPI(this.context,
				WeixinShareHelper.appId, true);

		api.registerApp(WeixinShareHelper.appId);

		// Built without a Looper argument, the Handler binds to the thread that runs the
		// constructor, so toasts requested by the background task are shown on that thread.
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					ToastUtil.show(WeixinShareHelper.this.context, "发送失败！");
					break;
				case 2:
					ToastUtil.show(WeixinShareHelper.this.context,
							"该微信版本不支持朋友圈！");
					break;
				}
			}
		};
	}

	/**
	 * 
	 * @param webpageUrl
	 *            网页链接
	 * @param title
	 *            标题
	 * @param description
	 *            描述
	 * @param thumbUrl
	 *            缩略图地址
	 * @param toSession
	 *            为false时分享到朋友圈
	 */
	public final void shareWebpage(String webpageUrl, String title,
			String description, String thumbUrl, boolean toSession) {
		new ShareTask(webpageUrl, title, description, thumbUrl, toSession)
				.execute();
	}

	public final boolean isInstalled() {
		return this.api.isWXAppInstalled();
	}

	/**
	 * 处理微信回调的Intent
	 */
	public final boolean handleIntent(Intent intent,
			IWXAPIEventHandler eventHandler) {
		return api.handleIntent(intent, eventHandler);
	}

	/**
	 * 分享任务
	 * 
	 */
	public final class ShareTask extends AsyncTask<Void, Integer, Void> {
		String url, title, description, thumbUrl;
		boolean toSession;

		public ShareTask(String url, String title, String description,
				String thumbUrl, boolean toSession) {
			this.url = url;
			this.title = title;
			this.description = description;
			this.thumbUrl = thumbUrl;
			this.toSession = toSession;
		}

		@Override
		protected final Void doInBackground(Void... params) {
			try {
				HttpRequest thumbRequest;
				byte[] thumbData = null;
				// With a null thumbUrl nothing is downloaded, and the message goes out without a
				// thumb image.
				if (thumbUrl != null) {
					// 下载图片
					thumbRequest = new HttpRequest(context, thumbUrl, (short) 0,
							null);
					thumbRequest.resetConnectTimeout();
					thumbRequest.resetReadTimeout();
					thumbData = HttpClient.getBytes(thumbRequest);
				}

				WXWebpageObject wxWebpage = new WXWebpageObject();
				wxWebpage.webpageUrl = this.url;

				// If the SDK rejects the page object, the task ends with no toast.
				if (!wxWebpage.checkArgs()) {
					return null;
				}

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = wxWebpage;
				if (thumbData != null) {
					Bitmap bitmap = BitmapFactory
							.decodeByteArray(thumbData, 0,
									thumbData.length);
					// Images larger than 22,500 pixels are scaled to exactly 150x150 without
					// keeping the aspect ratio. For example, 300x200 (60,000 px) becomes 150x150,
					// while 120x120 (14,400 px) is used unchanged.
					if (bitmap.getWidth() * bitmap.getHeight() > 150 * 150) {
						msg.setThumbImage(Bitmap.createScaledBitmap(bitmap,
								150, 150, true));
					} else {
						msg.setThumbImage(bitmap);
					}
				}
				msg.title = this.title;
				msg.description = this.description;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = this.url == null ? String.valueOf(System
						.currentTimeMillis()) : this.url
						+ String.valueOf(System.currentTimeMillis());

				req.message = msg;
				int wxScene = SendMessageToWX.Req.WXSceneSession;
				// The timeline needs the installed app to report API level 0x21020001 or higher.
				// Below that the scene becomes -1 and code 2 shows the unsupported toast, but the
				// request is still sent.
				if (!toSession) {
					int wxSdkVersion = api.getWXAppSupportAPI();
					if (wxSdkVersion >= 0x21020001) {
						wxScene = SendMessageToWX.Req.WXSceneTimeline;
					} else {
						wxScene = -1;
						handler.sendEmptyMessage(2);
					}
				}
				req.scene = wxScene;
				// 调用api接口发送数据到微信
				if (api.sendReq(req)) {
					Logger.debug("Weixin", "sendReq success");
					if (!toSession) {
						handler.sendEmptyMessage(0);
					}
				} else {
					if (!toSession) {
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				// Any exception, such as a failed download or decode, shows the send-failed toast
				// for either scene.
				handler.sendEmptyMessage(1);
			}
			return null;
		}
	}
}
