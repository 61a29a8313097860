/*
 * Holds the phone number and version strings as a presentation model with plain getters and
 * setters, which SettingsImpl overrides to compute values on read.
 */
package me.ixvera.masks.mv;

import org.robobinding.presentationmodel.PresentationModel;

@PresentationModel
public class SettingsMV {
    protected String mobile;//手机号
    protected String version;//版本号

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
