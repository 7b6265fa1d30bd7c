package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alipay.arome.ext_client_api.AromeExtLogger;

/**
 * widget template
 */
public class WidgetTemplate {
    // 原型id
    private long              mWidgetId;
    // 资源版本号
    private String            mVersion;
    // 资源包url
    private String            mPackageUrl;
    // 资源包MD5
    private String            mMD5;

    /**
     * widget template
     *
     * @param widgetId      widget id
     * @param widgetVersion widget version
     * @param packageUrl    widget package url
     * @param md5           widget md5
     */
    public WidgetTemplate(long widgetId, String widgetVersion, String packageUrl, String md5) {
        this.mWidgetId = widgetId;
        this.mVersion = widgetVersion;
        this.mPackageUrl = packageUrl;
        this.mMD5 = md5;
    }

    public long getId() {
        return mWidgetId;
    }

    /**
     * get widget version
     *
     * @return
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * get widget package url
     *
     * @return
     */
    public String getPackageUrl() {
        return mPackageUrl;
    }

    /**
     * get widget md5
     *
     * @return
     */
    public String getMD5() {
        return mMD5;
    }

    /**
     * compare widgetTemplates
     *
     * @param template widgetTemplate
     * @return
     */
    public boolean isEquals(WidgetTemplate template) {
        // Compares id, version, url and MD5. Any string field may be null; two nulls are equal.
        return (template != null) && mWidgetId == template.getId()
               && TextUtils.equals(mVersion, template.getVersion())
               && TextUtils.equals(mPackageUrl, template.getPackageUrl()) && TextUtils.equals(mMD5, template.getMD5());
    }

    @Override
    public String toString() {
        return "WidgetTemplate{" + "mWidgetId=" + mWidgetId + ", mVersion='" + mVersion + '\''
               + ", mPackageUrl='" + mPackageUrl + '\'' + ", mMD5='" + mMD5 + '\'' + '}';
    }

    /**
     * check widget is valid
     *
     * @param widgetTemplate
     * @return true: valid  false: not valid
     */
    public static boolean isValid(WidgetTemplate widgetTemplate) {
        // Version is not checked. An id of 0 or below, or an empty url or MD5, makes the template
        // invalid.
        boolean valid = (widgetTemplate != null) && (widgetTemplate.getId() > 0)
                        && (!TextUtils.isEmpty(widgetTemplate.getPackageUrl()))
                        && (!TextUtils.isEmpty(widgetTemplate.getMD5()));
        AromeExtLogger.info("AromeExt_Client", "WidgetTemplate isValid:" + valid);
        return valid;
    }
}
