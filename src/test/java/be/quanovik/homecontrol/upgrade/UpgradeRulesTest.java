/*
 * Tests the pieces the firmware upgrade relies on. These are VersionComparator ordering, the three
 * metadata verifiers reporting through one callback, PGP signature checks with keys and signatures
 * from UpdateServer, SHA-256 checksums of a file and of a stream, and the progress manager
 * following broadcast statuses. The verifier test funnels callback results into a list through
 * verify, which clears it first, so each assertion sees one verification only. The two broadcast
 * tests call UpgradeController.getInstance before getting the manager and broadcaster, and run the
 * main looper after each broadcast so the receivers have acted before the checks.
 */
package be.quanovik.homecontrol.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.bouncycastle.openpgp.PGPKeyPair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import be.quanovik.homecontrol.upgrade.api.ApiUpgradeStatus;
import be.quanovik.homecontrol.upgrade.api.UpgradeProgressStatusManager;
import be.quanovik.homecontrol.upgrade.checksum.ChecksumFile;
import be.quanovik.homecontrol.upgrade.checksum.ChecksumHelper;
import be.quanovik.homecontrol.upgrade.metadata.verify.AbstractMetadataVerifier;
import be.quanovik.homecontrol.upgrade.metadata.verify.AppVersionVerifier;
import be.quanovik.homecontrol.upgrade.metadata.verify.NhcVersionVerifier;
import be.quanovik.homecontrol.upgrade.metadata.verify.ReleaseTypeVerifier;
import be.quanovik.homecontrol.upgrade.metadata.verify.VerificationCallback;
import be.quanovik.homecontrol.upgrade.metadata.verify.VersionComparator;
import be.quanovik.homecontrol.upgrade.pgp.PGPChecker;
import be.quanovik.homecontrol.upgrade.service.UpgradeStateBroadcaster;
import be.quanovik.homecontrol.utils.ResourceUtils;
import updateserver.UpdateServer;

/** The rules the firmware upgrade rests on: versions, metadata checks, signatures, checksums, progress. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void versionsCompareByNumberThenText() {
        VersionComparator c = new VersionComparator();
        // Parts compare as numbers, so 10 beats 9, whereas a plain string comparison would put
        // "1.10" before "1.9".
        assertTrue(c.compare("1.10", "1.9") > 0);
        // Missing trailing parts count as equal to zero parts, so "2.0" equals "2.0.0".
        assertEquals(0, c.compare("2.0", "2.0.0"));
        assertEquals(0, c.compare("rel", "rel"));
        // An empty version sorts before any real one.
        assertTrue(c.compare("", "0.1") < 0);
        // After the equal numbers the text parts decide, and "beta" sorts before "rel".
        assertTrue(c.compare("1.2-beta", "1.2-rel") < 0);
    }

    @Test
    public void metadataVerifiersAcceptAndRefuse() {
        // The stored nhc_apiversion is what NhcVersionVerifier compares with, and its value comes
        // back as the current value on failure.
        ResourceUtils.getNhcSharedPreferences(app).edit().putString("nhc_apiversion", "1.5").commit();
        assertEquals("ok", verify(new NhcVersionVerifier(app, "1.5", record)));
        assertEquals("METADATA_VERIFICATION_ERROR_NHC_VERSION 1.5", verify(new NhcVersionVerifier(app, "1.6", record)));
        assertEquals("ok", verify(new ReleaseTypeVerifier(app, "rel", record)));
        // The refusal reports "rel" as the current release type, so a required "beta" is refused.
        assertEquals("METADATA_VERIFICATION_ERROR_RELEASE_TYPE rel", verify(new ReleaseTypeVerifier(app, "beta", record)));
        assertEquals("ok", verify(new AppVersionVerifier(app, "9.0", record)));
        assertEquals("METADATA_VERIFICATION_ERROR_APP_VERSION 1.0", verify(new AppVersionVerifier(app, "1.0", record)));
    }

    /**
     * Field initialisers run when the test instance is built, so results and record exist before
     * any test method, even though they are declared below one.
     */
    private final List<String> results = new ArrayList<>();
    private final VerificationCallback record = new VerificationCallback() {
        public void onVerificationSuccessful() { results.add("ok"); }
        // A failure is recorded as the status name, a space and the current value; results are
        // joined with commas, so an extra callback would also break the equality.
        public void onVerificationFailed(UpgradeStatus s, String current) { results.add(s + " " + current); }
    };

    /**
     * The result is read as soon as verify returns, so a callback made later is missed and the
     * string is empty.
     */
    private String verify(AbstractMetadataVerifier verifier) {
        results.clear();
        verifier.verify();
        return String.join(",", results);
    }

    @Test
    public void signatureVerifiesOnlyWithTheSignersKeyAndIntactText() throws Exception {
        PGPKeyPair signer = UpdateServer.newKeyPair();
        // The encoded public key goes in as a stream, as a downloaded key file would.
        byte[] key = signer.getPublicKey().getEncoded();
        byte[] signed = UpdateServer.sign(signer, "abc  versions.json\n".getBytes());

        StringBuilder text = new StringBuilder();
        // On success, verifyFile writes the signed text into the StringBuilder, which must match
        // the text signed exactly.
        assertTrue(PGPChecker.verifyFile(new ByteArrayInputStream(signed), new ByteArrayInputStream(key), text));
        assertEquals("abc  versions.json\n", text.toString());

        byte[] other = UpdateServer.newKeyPair().getPublicKey().getEncoded();
        assertFalse(PGPChecker.verifyFile(new ByteArrayInputStream(signed), new ByteArrayInputStream(other), new StringBuilder()));
        // The second case signs a different text and flips the lowest bit of the byte 20 from the
        // end, so the signed data no longer verifies against the signer's key.
        byte[] tampered = UpdateServer.sign(signer, "abd  versions.json\n".getBytes());
        tampered[tampered.length - 20] ^= 1;
        assertFalse(PGPChecker.verifyFile(new ByteArrayInputStream(tampered), new ByteArrayInputStream(key), new StringBuilder()));
    }

    @Test
    public void fileChecksumMatchesDownloadedChecksum() throws Exception {
        File f = File.createTempFile("upgrade", ".zip");
        Files.write(f.toPath(), "abc".getBytes());
        // The expected lowercase hex digest of the three bytes "abc"; the file path and the stream
        // path must both produce it.
        String sha = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(sha, ChecksumHelper.generateFileChecksum("SHA-256", f.getPath()));
        assertEquals(sha, new ChecksumFile(new ByteArrayInputStream("abc".getBytes()), ChecksumFile.ChecksumType.SHA256).getChecksum());
    }

    @Test
    public void progressBookkeepingFollowsStatuses() {
        // Called only for what getInstance sets up; the instance is not used.
        UpgradeController.getInstance(app);
        UpgradeProgressStatusManager progress = UpgradeProgressStatusManager.getInstance(app);
        UpgradeStateBroadcaster broadcaster = UpgradeStateBroadcaster.getInstance(app);

        // Broadcasts reach their receivers through the main looper, so it must run before progress
        // is read.
        broadcaster.broadcastStatusWithProgress(UpgradeStatus.IMAGE_DOWNLOAD_PROGRESS, 40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApiUpgradeStatus.STEP_2_IMAGE_DOWNLOAD, progress.getCurrentApiStatus());
        assertEquals(140, progress.getCurrentProgress());
        assertEquals(35, progress.getCurrentProgressInPercentage());

        broadcaster.broadcastStatusWithProgress(UpgradeStatus.IMAGE_VERIFICATION_PROGRESS, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApiUpgradeStatus.STEP_4_IMAGE_VERIFICATION, progress.getCurrentApiStatus());
        assertEquals(400, progress.getCurrentProgress());

        // A failed signature check sets the status back to not started with 0 progress and keeps
        // the failure as the last error.
        broadcaster.broadcastStatus(UpgradeStatus.IMAGE_SIGNATURE_CHECK_FAILED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApiUpgradeStatus.STEP_0_NOT_STARTED, progress.getCurrentApiStatus());
        assertEquals(0, progress.getCurrentProgress());
        assertEquals(UpgradeStatus.IMAGE_SIGNATURE_CHECK_FAILED, progress.getLastError());
    }

    @Test
    public void failedImageCopyIsReportedAsCopyError() throws Exception {
        UpgradeController.getInstance(app);
        UpgradeProgressStatusManager progress = UpgradeProgressStatusManager.getInstance(app);
        UpgradeStateBroadcaster broadcaster = UpgradeStateBroadcaster.getInstance(app);
        // The run is started with the button status, and the looper runs, before the signature-ok
        // status is sent.
        broadcaster.broadcastStatus(UpgradeStatus.CHECK_UPGRADE_BUTTON_PRESSED);
        shadowOf(Looper.getMainLooper()).idle();
        // the signature check passed, but there is no downloaded image to copy
        new File(UpgradeConstants.IMAGE_PATH, "upgrade.zip").delete();
        broadcaster.broadcastStatus(UpgradeStatus.IMAGE_SIGNATURE_CHECK_OK);
        // Sleeps in real time as well as running the looper, so work on other threads and the
        // statuses it broadcasts can arrive. It stops at the first error or after 500 rounds, at
        // least 5 s.
        for (int i = 0; i < 500 && progress.getLastError() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(UpgradeStatus.IMAGE_COPY_ERROR, progress.getLastError());
    }
}
