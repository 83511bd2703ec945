package org.alretor.android.yandexphotos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.alretor.android.yandexphotos.api.model.UploadInfo;
import org.alretor.android.yandexphotos.data.Album;
import org.alretor.android.yandexphotos.data.DataAccess;
import org.alretor.android.yandexphotos.data.DataManager;
import org.alretor.android.yandexphotos.data.PhotoData;
import org.alretor.android.yandexphotos.data.User;
import org.alretor.android.yandexphotos.services.UploadDownloadService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import photoservice.PhotoService;

/**
 * Runs the photo-service stand-in over a fresh data folder and points the app's setting at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformDialogs.class)
public abstract class StandInTest {
    /**
     * A new root for each test, removed by JUnit afterwards, so data and shared images never
     * outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File data;
    protected PhotoService service;
    /**
     * Replaced on each bindHost call; tests destroy it themselves to end the service early.
     */
    protected ServiceController<UploadDownloadService> host;

    @Before
    public void startStandIn() throws IOException {
        data = folder.newFolder("data");
        service = new PhotoService(data, 0);
        System.setProperty("yandexphotos.api", service.usersUrl());
        bindHost();
    }

    /**
     * Robolectric creates no service: as the host would, make one and hand its binder to bindings;
     * and as on the platform, unbinding does not call onServiceDisconnected.
     */
    protected UploadDownloadService bindHost() {
        host = Robolectric.buildService(UploadDownloadService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bindService for UploadDownloadService now gets the binder of this one instance; a
        // later bindHost registers the new instance's binder in its place.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UploadDownloadService.class), host.get().onBind(null));
        return host.get();
    }

    @After
    public void stopStandIn() throws Exception {
        host.destroy();
        service.stop();
        // DataManager is a process-wide singleton; a new test is a new process.
        Field instance = DataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DataManager manager = (DataManager) instance.get(null);
        // The queue is stopped before the field is nulled, since once it is nulled nothing here
        // can reach it.
        if (manager != null && manager.getQueue() != null) {
            manager.getQueue().stop();
        }
        instance.set(null, null);
    }

    /** An album folder holding count photos p0.png, p1.png, ... of 640x480. */
    protected File album(String account, String name, int count) throws IOException {
        File album = new File(data, account + "/" + name);
        // With count 0 this is just an empty album, the usual upload target in these tests.
        album.mkdirs();
        for (int i = 0; i < count; i++) {
            image(new File(album, "p" + i + ".png"), 640, 480);
        }
        return album;
    }

    protected static void image(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One red pixel in the corner of a black field, so the file holds a real decodable image.
        image.setRGB(0, 0, 0xff0000);
        ImageIO.write(image, "png", file);
    }

    /** A noise image, which does not compress: a large file for a transfer that takes a while. */
    protected static File noise(File file, int side) throws IOException {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        // Seeded with side, so the same side always gives the same pixels and the same file.
        Random random = new Random(side);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    /** An upload to alice's album Sea, stamped as the upload screen stamps it. */
    protected UploadInfo upload(String user, File image) {
        UploadInfo upload = new UploadInfo();
        upload.setMimeType("image/png");
        upload.setUri(Uri.fromFile(image));
        // The int cast limits this to files under Integer.MAX_VALUE bytes; the images here are far
        // smaller.
        upload.setTotalBytes((int) image.length());
        upload.setTitle(image.getName());
        upload.setUserLogin(user);
        // Whatever user is given, the album and destination always name alice's Sea; user only
        // sets the login.
        upload.album = "Sea";
        upload.setDestUrl(service.usersUrl() + "alice/album/Sea/photos/");
        upload.setTimeStamp(System.currentTimeMillis());
        return upload;
    }

    protected static User saveUser(String name, String token) {
        User user = new User(name);
        user.setPassword(token);
        DataAccess.saveUser(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    /** A token the stand-in's sign-in page issues for the account, as its redirect carries it. */
    protected String token(String account) throws IOException {
        java.net.HttpURLConnection signIn = (java.net.HttpURLConnection) new java.net.URL(service.base() + "authorize?response_type=token&state=" + account).openConnection();
        // Not following the redirect keeps the 3xx response, whose Location header carries the
        // token.
        signIn.setInstanceFollowRedirects(false);
        String location = signIn.getHeaderField("Location");
        // 13 is the length of "access_token=", so the token is the text from there up to
        // "&state=": a Location ending "#access_token=abc&state=alice" yields "abc". If either
        // marker is missing, the substring call throws.
        return location.substring(location.indexOf("access_token=") + 13, location.indexOf("&state="));
    }

    /** Starts the launcher with the saved accounts and taps the album once the list shows it. */
    protected AlbumsActivity albums;

    protected GridActivity openAlbum(String name) {
        albums = Robolectric.buildActivity(AlbumsActivity.class).setup().get();
        // A one-slot array lets the lambda record the row; if several rows match, the last one
        // wins.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < albums.adapter.getCount(); i++) {
                if (albums.adapter.getItem(i) instanceof Album && ((Album) albums.adapter.getItem(i)).getName().equals(name)) {
                    row[0] = i;
                }
            }
            return row[0] != -1;
        });
        // The click starts no activity here; the shadow records the intent, which then builds the
        // grid.
        albums.getListView().performItemClick(null, row[0], row[0]);
        Intent grid = shadowOf(albums).getNextStartedActivity();
        return Robolectric.buildActivity(GridActivity.class, grid).setup().get();
    }

    /** The grid counts more than position photos, and the one at position has come in. */
    protected static boolean loaded(GridActivity grid, int position) {
        // The count test comes first so getItem is only asked for a position the adapter has:
        // position 0 needs a count of at least 1.
        return grid.photoAdapter.getCount() > position && !((PhotoData) grid.photoAdapter.getItem(position)).isPlaceholder();
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // The condition is checked right after idling, so waitFor(() -> true) just runs the
            // pending main-thread work once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
