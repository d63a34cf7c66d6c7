/*
 * Tests of the refresh pipeline against the stub city sites check what each scraper stores. Every
 * test starts with three plates, one of which has no bills anywhere, so a full check queues three
 * tasks for each of the eleven cities. The stored bills are flattened into a serial-sorted map and
 * compared with ALL_BILLS. The scan rows are folded into a string of statuses per city, where
 * "111" means all three plates were answered and -1 marks a failure. Failure cases take one city
 * or one plate's fee off the normal path and check that only those scans fail while every other
 * bill is stored as usual.
 */
package com.selririx.smith.parkingfee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.selririx.smith.parkingfee.constant.Location;
import com.selririx.smith.parkingfee.database.BillDAO;
import com.selririx.smith.parkingfee.database.CarIDDAO;
import com.selririx.smith.parkingfee.database.ScanDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

import citysites.CitySites;

@RunWith(RobolectricTestRunner.class)
public class RefreshManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        AppState.reset();
        // The server is started fresh for each test because a test may switch a city down, and
        // tearDown stops it.
        CitySites.start(new File("stubs/sites/bills.tsv"));
        CarIDDAO.getInstance(app).replace("ABC-1234", 0);
        CarIDDAO.getInstance(app).replace("XYZ5678", 1);
        // This plate appears in no site's data, and its scans are still expected to succeed with
        // no bills.
        CarIDDAO.getInstance(app).replace("NONE-0001", 0);
    }

    @After
    public void tearDown() throws Exception
    {
        CitySites.stop();
    }

    /** serial -> plate, type, fee, city, start and due of each stored bill */
    private TreeMap<String, String> storedBills()
    {
        // A TreeMap keyed by serial gives its entries in sorted order, so its entrySet prints in
        // the same order as ALL_BILLS.
        TreeMap<String, String> bills = new TreeMap<>();
        for (BillDAO.Item b : BillDAO.getInstance(app).getAllHistory())
        {
            bills.put(b.getSerialNumber(), b.getCarID() + " " + b.getType() + " " + b.getFee() + " "
                    + Location.toEnum(b.getLocation()) + " " + b.getStartTime() + " " + b.getEndTime());
        }
        return bills;
    }

    /** city -> status of each of its scan rows */
    private TreeMap<String, String> scans()
    {
        TreeMap<String, String> scans = new TreeMap<>();
        for (ScanDAO.Item s : ScanDAO.getInstance(app).getAllHistory(null))
        {
            String city = Location.toEnum(s.getLocation()).name();
            // Statuses are appended in the order getAllHistory returns them, so three successes in
            // a city read "111".
            scans.put(city, (scans.containsKey(city) ? scans.get(city) : "") + s.getStatus());
        }
        return scans;
    }

    /**
     * The entries are kept sorted by serial so that Arrays.toString matches the map's entrySet
     * text exactly; the TaizNan rows have a start date with no time.
     */
    private static final String[] ALL_BILLS = {
            "JY0001=ABC-1234 0 35 JiaYi 2016-03-10 12:00 2016-03-24",
            "JY0002=XYZ5678 1 20 JiaYi 2016-03-10 07:00 2016-03-24",
            "KH0001=ABC-1234 0 40 Kaohsiung 2016-03-01 13:20 2016-03-15",
            "KH0002=XYZ5678 1 15 Kaohsiung 2016-03-12 07:45 2016-03-26",
            "NB0001=ABC-1234 0 30 XinBei 2016-03-05 00:00 2016-03-20",
            "NB0002=XYZ5678 1 25 XinBei 2016-03-05 00:00 2016-03-20",
            "PD0001=ABC-1234 0 30 PingDong 2016-03-13 15:30 2016-03-27",
            "PD0002=XYZ5678 1 15 PingDong 2016-03-13 09:30 2016-03-27",
            "TC0001=XYZ5678 1 10 Taizhong 2016-03-09 11:11 2016-04-07",
            "TC0002=XYZ5678 1 15 Taizhong 2016-03-09 11:45 2016-04-07",
            "TN0001=ABC-1234 0 50 TaizNan 2016-03-11 2016-03-31",
            "TN0002=XYZ5678 1 30 TaizNan 2016-03-11 2016-03-31",
            "TP0001=ABC-1234 0 60 Taipei 2016-03-01 09:30 2016-03-09",
            "TP0002=ABC-1234 0 40 Taipei 2016-03-02 00:00 2016-03-16",
            "TP0003=XYZ5678 1 20 Taipei 2016-03-03 00:00 2016-03-17",
            "TY0001=ABC-1234 0 45 TaoYuan 2016-03-06 14:05 2016-03-20",
            "TY0002=XYZ5678 1 15 TaoYuan 2016-03-06 10:05 2016-03-20",
            "XZ0001=ABC-1234 0 25 XinZhu 2016-03-08 16:40 2016-03-23",
            "YL0001=XYZ5678 1 20 YiLan 2016-03-14 18:05 2016-03-20",
            "YL0002=ABC-1234 0 40 YiLan 2016-03-15 09:00 2016-03-29",
            "ZB0001=ABC-1234 0 20 ZhuBei 2016-03-07 08:15 2016-03-21",
            "ZB0002=XYZ5678 1 10 ZhuBei 2016-03-07 18:15 2016-03-21",
    };

    @Test
    public void eachCitysBillsAreReadAsTheSiteShowsThem()
    {
        RefreshManager.getInstance(app).refresh();
        AppState.runTasks();

        assertEquals(Arrays.toString(ALL_BILLS), storedBills().entrySet().toString());
        // every city answered each plate, the one with no bills too
        for (String statuses : scans().values()) assertEquals("111", statuses);
    }

    @Test
    public void aFeeThatIsNoPlainNumberFailsThatCityAlone()
    {
        // A fourth plate whose fee on some sites is not a plain number is expected to fail only in
        // those cities.
        CarIDDAO.getInstance(app).replace("BIG-0001", 0);
        RefreshManager.getInstance(app).refresh();
        AppState.runTasks();

        assertEquals(false, RefreshManager.getInstance(app).isRefreshing());
        TreeMap<String, Integer> statuses = new TreeMap<>();
        for (ScanDAO.Item s : ScanDAO.getInstance(app).getAllHistory("BIG-0001"))
        {
            statuses.put(Location.toEnum(s.getLocation()).name(), s.getStatus());
        }
        // The four cities at -1 stored nothing for BIG-0001, while the other cities succeeded for
        // it without adding any bill beyond ALL_BILLS.
        assertEquals("{JiaYi=-1, Kaohsiung=1, PingDong=1, Taipei=-1, TaizNan=1, Taizhong=1, TaoYuan=-1, "
                + "XinBei=1, XinZhu=1, YiLan=1, ZhuBei=-1}", statuses.toString());
        assertEquals(Arrays.toString(ALL_BILLS), storedBills().entrySet().toString());
    }

    @Test
    public void aCityThatIsDownFailsAloneAndARetryChecksItAgain()
    {
        // With Kaohsiung down, all three plates should fail there while every other city still
        // succeeds.
        CitySites.setDown("Kaohsiung", true);
        RefreshManager.getInstance(app).refresh();
        AppState.runTasks();
        assertEquals(false, RefreshManager.getInstance(app).isRefreshing());
        TreeMap<String, String> scans = scans();
        assertEquals("-1-1-1", scans.remove("Kaohsiung"));
        assertEquals(new TreeSet<>(Arrays.asList("111")), new TreeSet<>(scans.values()));
        assertEquals(false, storedBills().containsKey("KH0001"));

        CitySites.setDown("Kaohsiung", false);
        Intent intent = new Intent(app, ScanDetailActivity.class)
                .putExtra(ScanDetailActivity.EXTRA_CARPLATE, "ABC-1234");
        ScanDetailActivity detail = Robolectric.buildActivity(ScanDetailActivity.class, intent).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_retry);
        // The retry queues only the failed pairs, and that is three, one per plate in Kaohsiung,
        // even though it was started from ABC-1234's screen.
        assertEquals(3, RefreshManager.getInstance(app).getTasksNum());
        AppState.runTasks();
        for (String statuses : scans().values()) assertEquals("111", statuses);
        assertEquals(Arrays.toString(ALL_BILLS), storedBills().entrySet().toString());

        // with every city done, a retry has nothing to check and the main screen keeps its bills
        ListView bills = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.bills);
        assertEquals(ALL_BILLS.length, AppState.rows(bills).size());
        shadowOf(detail).clickMenuItem(R.id.action_retry);
        assertEquals(0, RefreshManager.getInstance(app).getTasksNum());
        // A retry with no tasks should not clear the bills the main screen already shows.
        assertEquals(ALL_BILLS.length, AppState.rows(bills).size());
    }
}
