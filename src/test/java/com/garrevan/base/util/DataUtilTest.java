package com.garrevan.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrevan.base.domain.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The message store as the screens reach it through DataUtil. */
@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {

    private static Msg msg(String type, String device, String time, String user) {
        Msg m = new Msg();
        m.setTitle("t" + time);
        m.setType(type);
        m.setDeviceId(device);
        m.setRecvTime(time);
        m.setIsRead("0");
        m.setUser(user);
        return m;
    }

    @Test
    public void messagesAreStoredPagedCountedMarkedAndDeleted() {
        Global.context = RuntimeEnvironment.getApplication();
        Global.user.setUid("u1");
        for (int i = 1; i <= 5; i++) {
            DataUtil.addMsg(msg("typeDevice", i % 2 == 0 ? "d2" : "d1", "2026-01-0" + i, "u1"));
        }
        DataUtil.addMsg(msg("typeOfficial", null, "2026-02-01", "u1"));
        DataUtil.addMsg(msg("typeOfficial", null, "2026-02-02", "u2"));

        List<Msg> page0 = DataUtil.getMsgList("typeDevice", 0, 2, null);
        assertEquals("t2026-01-05", page0.get(0).getTitle());
        assertEquals(2, page0.size());
        assertEquals(1, DataUtil.getMsgList("typeDevice", 2, 2, null).size());
        assertEquals(2, DataUtil.getMsgList("typeDevice", 0, 10, "d2").size());
        assertEquals(1, DataUtil.getUnReadMsgCount("typeOfficial"));

        Msg official = DataUtil.getMsgList("typeOfficial", 0, 10, null).get(0);
        DataUtil.updateMsg(official.getId(), new String[]{"ISREAD"}, new String[]{"1"});
        assertEquals("1", DataUtil.getMsgWithId(official.getId()).getIsRead());
        assertEquals(0, DataUtil.getUnReadMsgCount("typeOfficial"));

        DataUtil.deleteMsg(official.getId());
        assertNull(DataUtil.getMsgWithId(official.getId()));
        DataUtil.deleteDeviceMsgById("d1");
        assertEquals(2, DataUtil.getMsgList("typeDevice", 0, 10, null).size());
    }
}
