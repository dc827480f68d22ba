package com.tallalix.updateself.helper;

import android.annotation.TargetApi;
import android.support.v4.content.FileProvider;

@TargetApi(24)
public class MyFileProvider extends FileProvider {

    public static final String MY_PROVIDER_NAME = ".update";

}
