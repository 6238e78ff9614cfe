/*
 * Lets the user compose and publish a new forum thread with a title, a body, an optional category
 * and attached pictures. onInitData builds the image picker and gallery adapter, onInitRequest
 * loads the forum's categories and post length limits, and onInitView wires the click handlers. A
 * publish click validates the text, then PublishThemeTask uploads each picture in the background
 * and creates the thread with the returned attachment ids. The picker's item list is shared by the
 * gallery, the upload loop and the back check; a placeholder "add" item sits at its end while the
 * picture panel is open. Editor text and panel state are saved and restored across configuration
 * changes.
 */
package com.evdavan.sdk.ui.community;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.ThemeType;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Fields tagged with ResourceId are filled by ViewInjector in onInitView from the named view ids,
 * so none of them can be used before that call.
 */
public class PublishNewThemeFragment extends BaseFragment {
    
    /**
     * Hidden, together with the title bar, while the picture panel is open.
     */
    @ResourceId(name = "lib_top_layout", type = "id")
    private View topLayout;
    
    @ResourceId(name = "lib_category_layout", type = "id")
    private View categoryLayout;
    
    @ResourceId(name = "lib_category_text", type = "id")
    TextView categoryText;
    
    @ResourceId(name = "lib_type_select_layout", type = "id")
    View typeSelectLayout;
    
    /**
     * Anchor under which the category popup is shown.
     */
    @ResourceId(name = "lib_anchor", type = "id")
    View anchorView;
    
    @ResourceId(name = "lib_theme_title_edit", type = "id")
    EditText titleEdit;
    
    @ResourceId(name = "lib_content_edit", type = "id")
    EditText contentEdit;
    
    @ResourceId(name = "lib_add_picture", type = "id")
    ImageButton addPictureButton;
    
    @ResourceId(name = "lib_theme_publish", type = "id")
    private TextView publishButton;

    @ResourceId(name = "lib_picture_select_layout", type = "id")
    private View pictureSelectLayout;
    
    @ResourceId(name = "lib_camera_layout", type = "id")
    private View cameraLayout;
    
    @ResourceId(name = "lib_picture_layout", type = "id")
    private View pictureLayout;
    
    @ResourceId(name = "lib_image_gallery", type = "id")
    private Gallery imageGallery;
    
    private GalleryAdapter galleryAdapter;
    /**
     * Read from the "fid" argument; it stays 0 when the fragment has no arguments.
     */
    private int forumId;
    /**
     * themeTypes and themeTypeNames share indexes, so a popup position maps straight to its
     * ThemeType.
     */
    ArrayList<ThemeType> themeTypes;
    String[] themeTypeNames;
    ThemeType selectedThemeType;
    /**
     * Minimum and maximum post size, in bytes, for checkContentLength; set from the server
     * response or, on the first valid publish click, to defaults.
     */
    ReplyLimit replyLimit;
    private ArrayList<GalleryItem> selectedItems;
    ImagePicker photoManager;
    /**
     * Non-null while a publish is running, which stops a second tap from starting another upload.
     */
    PublishThemeTask publishTask;
    
    /**
     * Holds the editor state between saveDataBeforeConfigurationChanged and
     * restoreDataFromLastConfiguration.
     */
    private String savedTitle;
    private String savedContent;
    private boolean savedAddPictureSelected;
        private boolean savedCategoryVisible;
    
    /**
     * Placeholder gallery cell of type 1 that opens the photo chooser instead of standing for a
     * picture.
     */
    private GalleryItem addItem = new GalleryItem();
    /**
     * Applies the add-picture button's selected state to the layout and keeps the placeholder at
     * the end of the picker list while the panel is open and absent while it is closed.
     */
    final void updatePictureState(){
    	if(addPictureButton.isSelected()){
            this.addPictureButton.setBackgroundResource(getResDrawableId("lib_keyboard"));
            this.topLayout.setVisibility(View.GONE);
            this.mTitleLayout.setVisibility(View.GONE);
            this.pictureSelectLayout.setVisibility(View.VISIBLE);
            // The contains check stops a second placeholder being appended when the state is
            // applied twice, as happens after a restore.
            if(photoManager.getItems().contains(addItem)) return; 
            photoManager.getItems().add(photoManager.getItems().size(),addItem);
        }else{
            addPictureButton.setBackgroundResource(getResDrawableId("lib_add_normal"));
            topLayout.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
            pictureSelectLayout.setVisibility(View.GONE);
            // The placeholder is always last, so removing the last item removes it; with a single
            // item that item is the placeholder, removed at index 0.
            if(photoManager.getItems().contains(addItem)){
                if(photoManager.getItems() != null && photoManager.getItems().size() > 1){
                    photoManager.getItems().remove(photoManager.getItems().size()-1);
                }else{
                    photoManager.getItems().remove(0);
                }
            }else{
            	// The list is unchanged, so the adapter is not notified.
            	return;
            }
        }
        galleryAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled camera or album requests leave the list untouched.
        if(resultCode == Activity.RESULT_OK){
            photoManager.handleResult(requestCode, data);
            //一旦有新的图片进入组件，删除最后一个加
            if(selectedItems.contains(addItem)){
                // Removing and then re-adding places the placeholder at the end of selectedItems
                // again, which updatePictureState relies on when it drops the last item.
                selectedItems.remove(addItem);
            }
            //明白了目前的数据结构，当添加加号的时候，再加上加号
            if(addPictureButton.isSelected()){
                selectedItems.add(addItem);
            }
            galleryAdapter.notifyDataSetChanged();
            // Scrolls to the newest real picture, just before the placeholder: with three photos
            // and the placeholder the size is 4 and index 2 is selected.
            if(photoManager.getItems().size() >=2){
                imageGallery.setSelection(photoManager.getItems().size()-2);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        boolean isModifiedTitle = !TextUtils.isEmpty(titleEdit.getText().toString());
        boolean isModifiedContent = !TextUtils.isEmpty(contentEdit.getText().toString());
        boolean isPicturePanelOpen = addPictureButton.isSelected();
        // With the panel open one item is the placeholder, so a single item does not count as an
        // unsaved picture; with it closed any item does.
        boolean isModifiedImage = isPicturePanelOpen ? (selectedItems != null && selectedItems.size() > 1) : (selectedItems != null && !selectedItems.isEmpty());
        if (isModifiedTitle || isModifiedContent || isModifiedImage) {
            showAlertDialog("提示", "当前有尚未发布的内容，确定离开编辑界面？");
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onInitData() {
    	// Landscape and portrait are not treated as one layout, so the save and restore hooks
    	// below carry the editor state across rotation.
    	setIsSameLayoutBetweenLandAndPort(false);
        if(getArguments() != null){
            this.forumId = getArguments().getInt("fid");
        }
        mHiddenPopUp = new HiddenPopUp(mContext);
        photoManager = new ImagePicker(mContext);
        galleryAdapter = new GalleryAdapter(mContext,photoManager.getItems());
        selectedItems = photoManager.getItems();
        // Type 1 marks the placeholder; only type 0 items are uploaded.
        addItem.setType(1);
    }
    
    @Override
    protected void onInitRequest() {
        new LoadThemeTypesTask().execute();
    }
    
    @Override
    protected void onInitTitle() {
    	mTitleMiddleTextView.setText("发新帖");
    }
    
    @Override
    protected View onInitView(View view) {
    	View contentView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_publish_new_theme"), null);
        // Must run before any injected view is touched below.
        ViewInjector.inject(this, contentView);
        // Categories stay hidden until LoadThemeTypesTask finds at least one.
        this.categoryLayout.setVisibility(View.GONE);//加载默认不显示此项
        
        this.addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the selected state, which updatePictureState then turns into the panel
                // layout.
                if(addPictureButton.isSelected()){
                	addPictureButton.setSelected(false);
                }else{
                	addPictureButton.setSelected(true);
                }
                updatePictureState();
            }
        });
        
        this.typeSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The soft keyboard is hidden first so it does not cover the category popup.
            	InputMethodManager mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            	if(mInputMethodManager.isActive()){
            		mInputMethodManager.hideSoftInputFromWindow(typeSelectLayout.getWindowToken(),0);
            	}
            	mHiddenPopUp.showAndHideInMiddle(anchorView);
            }
        });
        
        this.cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count includes the placeholder whenever the panel has appended it; at 8
                // items an explanatory dialog is shown instead of the camera.
                if(photoManager.getItems().size() < 8){
                    photoManager.takePhoto();
                }else{
                    final Dialog dialog = new Dialog(mContext, getResStyleId("LibDialog"));
                    View dialogView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_dialog_photo_select_alert"), null);
                    dialog.setContentView(dialogView);
                    TextView knowText = (TextView)dialogView.findViewById(getResViewId("lib_know"));
                    knowText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        
        this.pictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same limit as the camera button, applied to album picking.
                if(photoManager.getItems().size() < 8){
                    photoManager.pickFromAlbum();
                }else{
                    final Dialog dialog = new Dialog(mContext, getResStyleId("LibDialog"));
                    View dialogView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_dialog_photo_select_alert"), null);
                    dialog.setContentView(dialogView);
                    TextView knowText = (TextView)dialogView.findViewById(getResViewId("lib_know"));
                    knowText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        
        this.publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shown when offline; the tap is simply ignored.
                if(!NetworkHelper.getInstance(mContext).isNetworkConnected()) return;
                String title = titleEdit.getText().toString().trim();
                String content = contentEdit.getText().toString().trim();
                boolean enable = true;
                // Defaults of 10 to 10000 bytes are filled in only when both fields are present
                // and no limit has been loaded yet, so checkContentLength always has a limit to
                // read.
                if(TextUtils.isEmpty(title) || TextUtils.isEmpty(content)){
                    ToastUtil.show(mContext, "标题或内容不能为空");
                    enable = false;
                }else if(replyLimit == null){
                    replyLimit = new ReplyLimit();
                    replyLimit.setMaxpostsize(10000);
                    replyLimit.setMinpostsize(10);
                }
                if(enable){
                    enable = checkContentLength(content);
                }
                // Starts a task only when none is running; PublishThemeTask resets publishTask to
                // null when it finishes.
                if(enable && (publishTask == null || publishTask.isCancelled())){
                    publishTask = new PublishThemeTask(title, content);
                    publishTask.execute();
                }
            }
        });
        
        this.imageGallery.setAdapter(galleryAdapter);
        this.imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                GalleryItem item = photoManager.getItems().get(position);
                // Only the placeholder cell reacts to clicks; taps on real pictures do nothing
                // here.
                if (item != null && item.getType() == 1) {
                    if(photoManager.getItems().size() < 8){
                        photoManager.showDialog();
                    }else{
                        final Dialog dialog = new Dialog(mContext, getResStyleId("LibDialog"));
                        View dialogView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_dialog_photo_select_alert"), null);
                        dialog.setContentView(dialogView);
                        TextView knowText = (TextView)dialogView.findViewById(getResViewId("lib_know"));
                        knowText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
        
        return contentView;
    }
    
    /**
     * Measures the content as GBK bytes, where a Chinese character is 2 bytes and ASCII 1, so
     * "你好abc" counts 7 and fails the default minimum of 10. Shows a toast and returns false when
     * out of range.
     */
    final boolean checkContentLength(String content) {
        try {
            int length = content.getBytes("GBK").length;
            if(length < this.replyLimit.getMinpostsize()){
                ToastUtil.show(mContext, String.format("发帖内容不得少于%d个字符", this.replyLimit.getMinpostsize()));
                return false;
            } else if(length > this.replyLimit.getMaxpostsize()){
                ToastUtil.show(mContext, String.format("发帖内容不得大于%d个字符", this.replyLimit.getMaxpostsize()));
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fetches the forum's thread categories and posting limits, then fills the category popup on
     * the UI thread.
     */
    private final class LoadThemeTypesTask extends AsyncTask<Void, Void, Integer> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer code;
            String json = new ApiService(mContext).getThreadTypes(forumId);
            if(TextUtils.isEmpty(json)){
                // The returned code is not read by onPostExecute; an empty reply leaves themeTypes
                // as it was, so the category row stays hidden.
                code = -1;
            }else{
                // These fields are written on the background thread and read in onPostExecute and
                // by the publish flow. replyLimit is only ever replaced by a parsed limit, never set
                // back to null, so a publish click between its null check and its use keeps a
                // limit; when none is parsed the publish click fills in defaults.
                themeTypes = ForumJsonParser.parseThemeTypes(json, mContext);
                ReplyLimit parsedLimit = ForumJsonParser.parseReplyLimit(json);
                if (parsedLimit != null) {
                    replyLimit = parsedLimit;
                }
                code = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            // The category row is shown only when at least one category was parsed.
            if(themeTypes != null && themeTypes.size() != 0){
                categoryLayout.setVisibility(View.VISIBLE);
                int len = themeTypes.size();
                themeTypeNames = new String[len];
                ThemeType type;
                for(int i=0; i<len; i++){
                    type = themeTypes.get(i);
                    themeTypeNames[i] = type.getName();
                }
                mHiddenPopUp.setItems(themeTypeNames);
                mHiddenPopUp.setBackground(getResDrawableId("lib_menu_hiddenpop_bg_1"));
                mHiddenPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The popup position indexes both arrays, so the label and the stored
                        // ThemeType stay in step.
                        categoryText.setText(themeTypeNames[position]);
                        selectedThemeType = themeTypes.get(position);
                        mHiddenPopUp.hidePopupWindow();
                    }
                });
            }else{
            	categoryLayout.setVisibility(View.GONE);
            }
        }
        
    }
    
    /**
     * Uploads the pictures and creates the thread off the UI thread, with a progress dialog shown
     * for the whole run.
     */
    final class PublishThemeTask extends AsyncTask<Void, String, ForumResult> {
        
        private ProgressDialog progressDialog;
        private String title;
        private String content;
        
        public PublishThemeTask(String title, String content) {
            this.title = title;
            this.content = content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("发帖中，请稍候...");
            progressDialog.show();
        }

        @Override
        protected ForumResult doInBackground(Void... params) {
            return uploadAndPublish();
        }
        
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows per-picture upload failures reported through publishProgress while the task
            // keeps going.
            ToastUtil.show(mContext, values[0]);
        }
        
        @Override
        protected void onPostExecute(ForumResult result) {
            super.onPostExecute(result);
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            // A null result from the API is reported as a generic failure.
            if(result == null){
                ToastUtil.show(mContext, "发布失败");
            }else{
                switch (result.getCode()) {
                case 0:
                    ToastUtil.show(mContext, result.getMessageStr());
                    // result code telling the caller that a thread was published
                    getActivity().setResult(29);
                    goBack();
                    break;
                // Code 2 also leaves the screen but does not set the published result code.
                case 2:
                    ToastUtil.show(mContext, result.getMessageStr());
                    goBack();
                    break;
                default:
                    ToastUtil.show(mContext, result.getMessageStr());
                    break;
                }
            }
            // Clears the guard so the publish button can start a new task.
            publishTask = null;
        }
        
        /**
         * Uploads each type-0 picture in list order, collecting the positive ids the server
         * returns, then creates the thread with whatever ids succeeded.
         */
        private ForumResult uploadAndPublish(){
            int code = 0;
            ApiService api = new ApiService(mContext);
            
            ArrayList<Integer> aids = new ArrayList<Integer>();
            //没有图片则直接发新帖
            if (selectedItems != null 
                    && !selectedItems.isEmpty()) {
                String imgPath;
                for (int i=0; i<selectedItems.size(); i++) {
                    // The placeholder has type 1 and is skipped, so it is never uploaded.
                    if (selectedItems.get(i).getType() == 0) {
                        imgPath = selectedItems.get(i).getFilePath();
                        code = api.uploadAttachment(forumId, imgPath);
                        if(code > 0){
                            //返回的大于0的数值，是图片上传成功的aid
                            aids.add(code);
                        }else{
                            StringBuilder builder = new StringBuilder("");
                            builder.append("第" + (i+1) + "张图片上传失败，");
                            // Codes other than -1, -2 and -3 produce only the picture-number
                            // prefix.
                            switch (code) {
                            case -1:builder.append("文件类型不支持！");break;
                            case -2:builder.append("上传错误！");break;
                            case -3:builder.append("图片太大，超出论坛用户组限制！");break;
                            }
                            // A failed picture is reported and skipped; the thread is still
                            // created with the remaining ids.
                            publishProgress(builder.toString());
                        }
                    }
                }
            }
            
            int typeId = 0;
            // Forums without categories use the API call that takes no type id.
            if(themeTypes == null || themeTypes.isEmpty()){
                return api.createThreadWithoutType(forumId, title, content, aids);
            }
            try{
                // No category chosen makes selectedThemeType null, and the caught exception leaves
                // typeId at 0.
                typeId = selectedThemeType.getId();
            }catch (NullPointerException e) {
                typeId = 0;
            }
            return api.createThread(forumId, typeId, title, content, aids);
        }
        
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
    	// Empty saved text is not written back, leaving the fields as they are.
    	if(!TextUtils.isEmpty(this.savedTitle)){
    		this.titleEdit.setText(this.savedTitle);
    	}
    	if(!TextUtils.isEmpty(this.savedContent)){
    		this.contentEdit.setText(this.savedContent);
    	}
    	if(this.savedAddPictureSelected){
    		this.addPictureButton.setSelected(true);
    	}else{
    		this.addPictureButton.setSelected(false);
    	}
    	// Re-applies the panel layout for the restored selection and adds or removes the
    	// placeholder to match.
    	updatePictureState();
    	if(this.savedCategoryVisible){
    		this.categoryLayout.setVisibility(View.VISIBLE);
    	}else{
    		this.categoryLayout.setVisibility(View.GONE);
    	}
	}

	@Override
	protected void saveDataBeforeConfigurationChanged() {
        // Empty text is stored as "" so the saved fields are never null after a save.
        if (!TextUtils.isEmpty(this.titleEdit.getText().toString())) {
        	this.savedTitle = this.titleEdit.getText().toString();
        }else{
        	this.savedTitle = "";
        }
        if (!TextUtils.isEmpty(this.contentEdit.getText().toString())) {
        	this.savedContent = this.contentEdit.getText().toString();
        }else{
        	this.savedContent = "";
        }
        this.savedAddPictureSelected = this.addPictureButton.isSelected();
        // The category row's visibility is saved because it depends on the categories loaded
        // earlier, not on the new layout.
        this.savedCategoryVisible = this.categoryLayout.getVisibility() == View.VISIBLE;
	}
    
}
