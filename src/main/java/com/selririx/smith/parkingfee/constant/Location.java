/*
 * Enumerates the supported locations, each with a fixed integer code that bills carry, and
 * converts between codes, constants and localized city names. Unknown codes fall back to Others.
 */
package com.selririx.smith.parkingfee.constant;

import android.content.Context;

import com.selririx.smith.parkingfee.R;

/**
 * Codes are gapped and differ from ordinal(), so conversion goes through getValue and toEnum; a
 * new constant needs a code no other constant uses, because both lookups stop at the first match.
 */
public enum Location {
	Taipei(0),
	XinBei(5),
	TaoYuan(10),
	ZhuBei(11),
	XinZhu(12),
	Taizhong(15),
	JiaYi(20),
    TaizNan(25),
	Kaohsiung(30),
	PingDong(40),
	YiLan(50),
	Others(-1);

    private final int value;
    private Location(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    
    public String toCityName(Context ctx) {
    	String city;
    	switch (this) {
			case Taipei:
				city = ctx.getResources().getString(R.string.taipei);
				break;
			case XinBei:
				city = ctx.getResources().getString(R.string.xinbei);
				break;
			case TaoYuan:
				city = ctx.getResources().getString(R.string.taoyuan);
				break;
			case ZhuBei:
				city = ctx.getResources().getString(R.string.zhubei);
				break;
			case XinZhu:
				city = ctx.getResources().getString(R.string.xinzhu);
				break;
			case Taizhong:
				city = ctx.getResources().getString(R.string.taizhong);
				break;
			case JiaYi:
				city = ctx.getResources().getString(R.string.jiayi);
				break;
			case TaizNan:
				city = ctx.getResources().getString(R.string.tainan);
				break;
			case Kaohsiung:
				city = ctx.getResources().getString(R.string.kaohsiung);
				break;
			case YiLan:
				city = ctx.getResources().getString(R.string.yilan);
				break;
			case PingDong:
				city = ctx.getResources().getString(R.string.pingdong);
				break;
			default:
				city = ctx.getResources().getString(R.string.unknowncity);
				break;
    	}
    	return city;
    }
    
    /**
     * Linear search over values(): 11 gives ZhuBei's name, while an unmatched code such as 7 gives
     * the unknown-city string through Others.
     */
    public static String toCityName(Context ctx, int location) {
    	Location loc[] = values();
    	String city = null;
    	for(int i = 0; i < loc.length; i++){
    		if(loc[i].getValue() == location) {
    			city = loc[i].toCityName(ctx);
    			break;
    		}
    	}
    	if (city == null)//not found
    		city = Others.toCityName(ctx);
    	
        return city;
    }

    /**
     * Same search as toCityName but returns the constant; an unmatched code, and -1 itself, map to
     * Others.
     */
    public static Location toEnum(int location) {
        Location loc[] = values();
        Location result = Others;
        for(int i = 0; i < loc.length; i++){
            if(loc[i].getValue() == location) {
                result = loc[i];
                break;
            }
        }
        return result;
    }
}
