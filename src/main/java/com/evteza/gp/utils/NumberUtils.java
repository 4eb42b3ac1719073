package com.evteza.gp.utils;

public class NumberUtils {

	public static float formatFloat(float f){
		return formatFloat(f, 2);
	}
	
	public static float formatFloat(float f, int pos){
		double p = Math.pow(10d, (double)pos);
		double b = Math.round(f*p);
		return (float) (b / p);
	}

    /**
     * 保留两位小数（向上取整）
     */
    public static double getMoney(double value) {
        // Truncates to six decimals, then rounds up to cents: 2.5000001 gives 2.5, not 2.51. The
        // cents come from the whole millionths in one division, so 1.10 stays 1.1.
        return Math.ceil(Math.floor(value * 1000000) / 10000) / 100;
    }
}
