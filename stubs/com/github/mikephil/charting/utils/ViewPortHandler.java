// Stand-in for MPAndroidChart's ViewPortHandler (see charts.BarChart); nothing is drawn here.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
