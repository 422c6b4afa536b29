package cn.dorrario.hangSms;

import static cn.dorrario.hangSms.AppHarness.app;
import static cn.dorrario.hangSms.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.dorrario.hangSms.bean.Notice;
import cn.dorrario.hangSms.db.DBUtil;
import cn.dorrario.hangSms.gui.WebContentActivity;
import cn.dorrario.hangSms.view.XListView;
import cn.dorrario.hangSms.viewpager.MainActivity;

import com.talmevan.gjdxmobile.R;


import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's service tab: the server's notices, opening one, pulling the list to refresh. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTabTest extends AppHarness {
	static final String[] TITLES = { "短信群发服务升级公告", "端午节期间短信发送时段说明", "关于规范短信内容签名的通知" };
	MainActivity main;
	XListView list;

	@Before
	public void setUp() throws Exception {
		AppHarness.loggedIn("13800000001", "secret");
	}

	private void openServiceTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.service_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list = (XListView) main.findViewById(R.id.service_xlistview);
		assertNotNull(list);
	}

	private View row(String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.service_lv_item_title);
			if (t != null && title.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title + " in " + text(list));
	}

	private String header(int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	private int headerHeight() {
		return list.findViewById(R.id.xlistview_header_container).getLayoutParams().height;
	}

	/** Down at y 10, one move by dy, then up once whileHeld has looked at the list. */
	private void pull(int dy, Runnable whileHeld) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		send(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		send(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 10 + dy, 0));
		whileHeld.run();
		send(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 10 + dy, 0));
	}

	private void send(MotionEvent e) {
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void listsTheServersNoticesAndOpensOne() {
		openServiceTab();
		AppHarness.waitFor(() -> text(list).contains(TITLES[2]));
		for (String title : TITLES) {
			row(title);
		}
		assertEquals(3, DBUtil.getAllNotice(app()).size());
		// createtime is in seconds: the row shows its month and day
		String day = new SimpleDateFormat("MM-dd").format(new Date(1717200000L * 1000));
		assertEquals(day, ((TextView) row(TITLES[0]).findViewById(R.id.service_lv_item_createtime)).getText());

		row(TITLES[1]).performClick();
		WebContentActivity web = AppHarness.next(main, WebContentActivity.class);
		String url = "http://127.0.0.1:" + server.port() + "/notice/2";
		assertEquals(url, web.getIntent().getStringExtra("url"));
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webcontent_webview)).getLastLoadedUrl());
	}

	@Test
	public void pullPastTheHeaderFetchesAgainAndResetsTheHeader() {
		// a stored notice is shown without asking the server
		DBUtil.insertNotice(app(), new Notice(0, 9, "旧公告", "http://127.0.0.1/old", 1700000000L));
		openServiceTab();
		row("旧公告");
		assertEquals("", header(R.id.xlistview_header_time));

		pull(200, () -> {
			assertEquals((int) (200 / 1.8f), headerHeight());
			assertEquals("松开刷新数据", header(R.id.xlistview_header_hint_textview));
		});
		// let go: the header holds at its content's height until the fetch is done
		assertEquals(list.findViewById(R.id.xlistview_header_content).getHeight(), headerHeight());
		assertEquals("正在加载...", header(R.id.xlistview_header_hint_textview));
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		String before = hhmm.format(new Date());
		AppHarness.waitFor(() -> text(list).contains(TITLES[0]));
		String after = hhmm.format(new Date());
		for (String title : TITLES) {
			row(title);
		}
		List<Notice> stored = DBUtil.getAllNotice(app());
		assertEquals(3, stored.size());
		assertTrue(stored.stream().noneMatch(n -> n.getTitle().equals("旧公告")));
		assertEquals(0, headerHeight());
		assertEquals("下拉刷新", header(R.id.xlistview_header_hint_textview));
		String time = header(R.id.xlistview_header_time);
		assertTrue(time, time.equals(before) || time.equals(after));

		// with no server the refresh ends too, and the notices stay
		server.stop();
		pull(200, () -> {});
		AppHarness.waitFor(() -> headerHeight() == 0);
		assertEquals("下拉刷新", header(R.id.xlistview_header_hint_textview));
		assertEquals(3, DBUtil.getAllNotice(app()).size());
		row(TITLES[0]);
	}

	@Test
	public void shortPullLetGoEarlyRefreshesNothing() throws Exception {
		DBUtil.insertNotice(app(), new Notice(0, 9, "旧公告", "http://127.0.0.1/old", 1700000000L));
		openServiceTab();
		Field field = XListView.class.getDeclaredField("mListener");
		field.setAccessible(true);
		XListView.IXListViewListener fragment = (XListView.IXListViewListener) field.get(list);
		int[] refreshes = { 0 };
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				refreshes[0]++;
				fragment.onRefresh();
			}

			public void onLoadMore() {
				fragment.onLoadMore();
			}
		});

		pull(90, () -> {});
		assertEquals(0, refreshes[0]);
		assertEquals(0, headerHeight());
		assertEquals("下拉刷新", header(R.id.xlistview_header_hint_textview));
		pull(200, () -> {});
		assertEquals(1, refreshes[0]);
		AppHarness.waitFor(() -> !header(R.id.xlistview_header_time).isEmpty());
	}
}
