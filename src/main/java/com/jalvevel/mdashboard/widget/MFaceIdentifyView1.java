package com.jalvevel.mdashboard.widget;

/**
 * Declares no fields or methods.
 */
public class MFaceIdentifyView1 {
}
