// Stand-in for the host server's web-client API factory; hands out the form-file (multipart upload) API.
package com.me.devicemanagement.framework.webclient.factory;

public class WebclientAPIFactoryProvider {
    private static final FormFileAPI FORM_FILE_API = new FormFileAPI();

    public static FormFileAPI getFormFileAPI() {
        return FORM_FILE_API;
    }
}
