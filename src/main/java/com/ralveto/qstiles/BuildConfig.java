package com.ralveto.qstiles;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.ralveto.qstiles";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.9";

    public static final int VERSION_CODE = 10;

    public static final String APP_CERT_SHA256 = "bd71048c997b2ee05fa40d7bc29d5108c313119d927414d24d6cb335ad5edeec,4283fadffdade7c0fea18554c668a00e0226eb117c61addafcd2c4ede82c1e1c,a26961620af7963be2571f79613d2db84dd4f9b9c56828d723d43b1dea235212";

}
