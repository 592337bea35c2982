package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the firmware update server of the touch panel (the app's R.string.upgrade_base_url).
 * It serves the files of a folder under /release/upgrades/ (metadata list, metadata, image) to
 * clients that send the Basic credential the app sends, and answers FILE.sig with a PGP-signed
 * "sha256  name" line for FILE, as `sha256sum FILE | gpg --sign` writes it. It signs with a key
 * pair of its own, made at start: the maker's key can't be had, so the app refuses its signatures.
 * Run on its own: java updateserver.UpdateServer FOLDER [PORT]
 */
public class UpdateServer {

    public static final String PREFIX = "/release/upgrades/";
    static final String CREDENTIAL = "Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes());

    private final File root;
    private final HttpServer server;
    private final PGPKeyPair key;
    /** Paths asked for, in order (the log of what the app fetched). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        this.key = newKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public PGPKeyPair getKeyPair() {
        return key;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        requests.add(path);
        byte[] body = null;
        int code = 404;
        if (!CREDENTIAL.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else if (!path.contains("..")) {
            File file = new File(root, path.endsWith(".sig") ? path.substring(0, path.length() - 4) : path);
            if (file.isFile()) {
                byte[] content = Files.readAllBytes(file.toPath());
                body = path.endsWith(".sig")
                        ? sign(key, (sha256(content) + "  " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8))
                        : content;
                code = 200;
            }
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static String sha256(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh RSA signing key pair. */
    public static PGPKeyPair newKeyPair() {
        try {
            RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
            gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
            return new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, gen.generateKeyPair(), new Date());
        } catch (PGPException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The compressed one-pass signed message of data, as `gpg --sign` writes it. */
    public static byte[] sign(PGPKeyPair key, byte[] data) throws IOException {
        try {
            PGPSignatureGenerator sig = new PGPSignatureGenerator(
                    new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), key.getPublicKey());
            sig.init(PGPSignature.BINARY_DOCUMENT, key.getPrivateKey());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PGPCompressedDataGenerator zip = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
            OutputStream packets = zip.open(out);
            sig.generateOnePassVersion(false).encode(packets);
            PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
            OutputStream text = literal.open(packets, PGPLiteralData.BINARY, "checksum", data.length, new Date());
            text.write(data);
            sig.update(data);
            literal.close();
            sig.generate().encode(packets);
            zip.close();
            return out.toByteArray();
        } catch (PGPException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18091;
        new UpdateServer(new File(args[0]), port);
        System.out.println("update server on http://127.0.0.1:" + port + PREFIX + " serving " + args[0]);
    }
}
