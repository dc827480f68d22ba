/*
 * Subclass of the support FileProvider whose authority is the app package name plus
 * MY_PROVIDER_NAME; FileManager builds installer content URIs with it.
 */
package com.tallalix.updateself.helper;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.content.FileProvider;

@TargetApi(Build.VERSION_CODES.N)
public class MyFileProvider extends FileProvider {

    public static final String MY_PROVIDER_NAME = ".update";

}
