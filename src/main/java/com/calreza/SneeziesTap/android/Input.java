package com.calreza.SneeziesTap.android;

import android.hardware.SensorEvent;

public class Input
{
    // the accelerometer's last x and y, read by each frame
    float x = 0;
    float y = 0;

    public void onSensorChanged(SensorEvent event) {
        x = event.values[0];
        y = event.values[1];
    }
}
