/*
 * Checks that, once the app is up, BoltWorker.startBackgroundUpdate leaves exactly one work entry
 * under the unique name equal to BoltWorker's class name, tagged with that name.
 */
package com.altero.pugpigbolt.work;

import static com.altero.pugpigbolt.NetTestSupport.awaitAppReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetBoltWorkerTest {

    @Test
    public void startUpSchedulesOnePeriodicBackgroundUpdate() throws Exception {
        awaitAppReady();
        BoltWorker.startBackgroundUpdate();
        List<WorkInfo> work = WorkManager.getInstance(App.getContext())
                .getWorkInfosForUniqueWork("com.altero.pugpigbolt.work.BoltWorker").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(BoltWorker.class.getName()));
        // Periodic work returns to ENQUEUED after each run and may be RUNNING if it started at
        // once, so either state passes.
        assertTrue(work.get(0).getState() == WorkInfo.State.ENQUEUED || work.get(0).getState() == WorkInfo.State.RUNNING);
    }
}
