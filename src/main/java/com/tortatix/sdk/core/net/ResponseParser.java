/*
 * The result object is created first so that the failure cases can fill it in. Only a JSON object
 * carrying a code key is handed to Gson, which maps it onto the class fields by name.
 */
package com.tortatix.sdk.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tortatix.sdk.core.bean.CommResp;

/**
 * 解析服务器返回的JSON。从不返回null：没有返回内容或内容不是带code的JSON对象时，返回失败码与说明。
 */
public final class ResponseParser {

    public static final int CODE_NO_RESPONSE = -1;
    public static final int CODE_BAD_RESPONSE = -2;

    private ResponseParser() {
    }

    public static <T extends CommResp> T parse(String json, Class<T> cls) {
        try {
            // cls needs an accessible no-argument constructor; otherwise the reflection error is
            // rethrown as IllegalArgumentException naming the class.
            T result = cls.newInstance();
            if (json == null || json.trim().length() == 0) {
                result.setCode(CODE_NO_RESPONSE);
                result.setMsg("服务器无响应");
                return result;
            }
            try {
                JsonElement element = JsonParser.parseString(json);
                // For example, "[]" or an object without code falls through to CODE_BAD_RESPONSE,
                // while {"code":0} is mapped.
                if (element.isJsonObject() && element.getAsJsonObject().has("code")) {
                    return new Gson().fromJson(element, cls);
                }
            } catch (RuntimeException e) {
                // 不是合法的JSON，按数据错误处理
            }
            result.setCode(CODE_BAD_RESPONSE);
            result.setMsg("服务器返回数据错误");
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }
}
