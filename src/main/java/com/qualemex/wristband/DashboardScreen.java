/*
 * Holds the five dashboard strings, starting as dash placeholders until real values are set.
 */
package com.qualemex.wristband;

class DashboardScreen {
	public String Steps;
	public String Percent;
	public String ExTime;
	public String Cal;
	public String Dist;
   	public DashboardScreen() {
   		Steps = "---";
   		Percent = "--";
   		ExTime = "--:--";
   		Cal = "---";
   		Dist = "---";
  	}
};
