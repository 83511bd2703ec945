package org.alretor.android.yandexphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.alretor.android.yandexphotos.api.model.UploadInfo;
import org.alretor.android.yandexphotos.data.DataAccess;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class UploadDownloadServiceTest extends StandInTest {

    @Test
    public void uploadsQueuedBeforeTheServiceEndsAreSavedAndPickedUpByTheNext() throws Exception {
        File sea = album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        // slowMillis keeps the 400-side noise upload going long enough for the host to be
        // destroyed mid-transfer.
        service.slowMillis = 20;
        UploadInfo first = upload("alice", noise(new File(folder.getRoot(), "first.png"), 400));
        UploadInfo second = upload("alice", noise(new File(folder.getRoot(), "second.png"), 20));
        host.get().enqueueUploads(new ArrayList<>(Arrays.asList(first, second)));
        waitFor(() -> first.getBytesDone() > 0);
        host.destroy();
        // Waits until one upload is stored with state 3, then confirms the second had not started.
        waitFor(() -> DataAccess.getUploadsByState(RuntimeEnvironment.getApplication(), 3).size() == 1);
        assertEquals(0, second.getBytesDone());

        service.slowMillis = 0;
        bindHost();
        // A new instance, given a start command, has to send both uploads from what was stored.
        host.startCommand(0, 1);
        waitFor(() -> sea.list().length == 2 && new File(sea, "second.png").exists());
        // The extra 300 ms gives a duplicate upload time to appear; there must still be exactly
        // two files.
        Thread.sleep(300);
        assertEquals(2, sea.list().length);
    }

    @Test
    public void serviceStopsItselfOnceIdleAfterItsScreensAreGone() throws Exception {
        album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        service.slowMillis = 20;
        UploadInfo upload = upload("alice", noise(new File(folder.getRoot(), "first.png"), 400));
        host.get().enqueueUploads(new ArrayList<>(Arrays.asList(upload)));
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
        waitFor(() -> history.get().service != null && upload.getBytesDone() > 0);
        // With the history screen gone the upload is still running, so the service must not have
        // stopped yet; it may only stop after finishing.
        history.destroy();
        assertFalse(shadowOf(host.get()).isStoppedBySelf());
        waitFor(() -> shadowOf(host.get()).isStoppedBySelf());
        assertTrue(upload.getBytesDone() == upload.getTotalBytes());
    }

    @Test
    public void destroyingTheServiceEndsItsWaitingRunner() throws Exception {
        album("alice", "Sea", 0);
        saveUser("alice", token("alice"));
        // Threads alive before the upload, so the filter finds only the runner this upload
        // started.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        UploadInfo upload = upload("alice", noise(new File(folder.getRoot(), "first.png"), 20));
        host.get().enqueueUploads(new ArrayList<>(Arrays.asList(upload)));
        waitFor(() -> upload.getBytesDone() == upload.getTotalBytes());
        List<Thread> runners = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Upload") && !earlier.contains(thread)).collect(Collectors.toList());
        assertEquals(1, runners.size());
        // WAITING means the runner has gone idle with nothing queued; destroying the host must
        // then end it.
        waitFor(() -> runners.get(0).getState() == Thread.State.WAITING);
        host.destroy();
        waitFor(() -> !runners.get(0).isAlive());
    }
}
