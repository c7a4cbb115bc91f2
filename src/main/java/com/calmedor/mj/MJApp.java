/*
 * Sets up crash reporting and the pay SDK once per process, before any activity starts. ACRA.init
 * reads the @ReportsCrashes settings, which report the Android version, phone model, stack trace
 * and logcat, and then ThirdPay.appInit runs.
 */
package com.calmedor.mj;

import android.app.Application;

import com.calmedor.xmthirdpay.ThirdPay;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * crash设置
 *
 * customReportContent中列举需要上报的字段
 */

@ReportsCrashes(formKey = "",
formUri = "", customReportContent = {ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.STACK_TRACE, ReportField.LOGCAT}, httpMethod = HttpSender.Method.PUT)
public class MJApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        ThirdPay.appInit();
    }

}
