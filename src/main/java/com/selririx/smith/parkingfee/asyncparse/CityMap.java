/*
 * Picks the bill-lookup task class for a Location and passes the listener and car to its
 * constructor, creating a new task on every call.
 */
package com.selririx.smith.parkingfee.asyncparse;

import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.CarIDDAO;

public class CityMap {

	public AsyncTaskBill createTask(Location city, CarIDDAO.Item car, AsyncTaskListener ref) {
		AsyncTaskBill task = null;
		switch (city) {
		case Taipei:
			task = new AsyncTaipei(ref, car);
			break;
		case XinBei:
			task = new AsyncXinBei(ref, car);
			break;
		case TaoYuan:
			task = new AsyncTaoYuan(ref, car);
			break;
		case ZhuBei:
			task = new AsyncZhuBei(ref, car);
			break;
		case XinZhu:
			task = new AsyncXinZhu(ref, car);
			break;
		case Taizhong:
			task = new AsyncTaizhong(ref, car);
			break;
		case JiaYi:
			task = new AsyncJiaYi(ref, car);
			break;
		case Kaohsiung:
			task = new AsyncKaohsiung(ref, car);
			break;
		case TaizNan:
			task = new AsyncTaiNan(ref, car);
			break;
		case PingDong:
			task = new AsyncPingDong(ref, car);
			break;
		case YiLan:
			task = new AsyncYiLan(ref, car);
			break;
		// Others, and any constant not listed above, lands here and the method returns null, so
		// callers must check before running the task.
		default:
			break;
		}
		return task;
	}
}
