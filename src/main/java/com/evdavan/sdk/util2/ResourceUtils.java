package com.evdavan.sdk.util2;

import android.content.Context;
import android.content.res.Resources;

/**
 * Android 工程中图像等资源是由 android 编译自动生成 R.java 资源文件 在运行时通过 R.java
 * 中定义的对应的“资源ID”来引用该资源。实质上Resources类是封闭了对具体资源的调用，
 */
public final class ResourceUtils {

    /**
     * Android 有很多内置的资源，比如 Drawables，Layouts 和 strings，开发者自定义的资源在
     * res 目录下定义之后， android aapt 会自动的在 R.java 新增自定义域，通过以下代码可动态获取自定义资源的 ID 。
     * drawable — 这是将被解析为 BitmapDrawable subclasses 的 image files 放在这个目录下。
     * layout — 这个目录里放置按屏幕尺寸和排列样式的布局文件来优化用户界面的布局。
     *
     * @param context The context of the source package to load the resources from.
     * @param name    The name of the desired resource.
     * @param defType Optional default resource type to find, if "type/" is not
     *                included in the name. Can be null to require an explicit type.
     * @return Returns the associated resource identifier.  Returns 0 if no such
     * resource was found.  (0 is not a valid resource ID.)
     */
    public static int getResourceId(Context context, String name, String defType) {
        Resources res = context.getResources();
        // Lookup is scoped to this context's own package, so a resource from another package is
        // not found. That gives 0, which is never a valid ID, so callers must check for it.
        String packageName = context.getPackageName();
        // getIdentifier函数自动关联到 R.java 中。既获知定义在 R.java 中的控件对应的ID
        return res.getIdentifier(name, defType, packageName);
    }

}
