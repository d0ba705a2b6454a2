/*
 * Runs the logger server against a temporary data folder and talks HTTP to it. Each test starts
 * the server on a free port and stops it afterwards, both through toggleServer, which flips the
 * static server on and off. Multipart bodies are built by hand with the boundary XYZ. The tests
 * check the CSV and meta files an upload leaves behind, the reply codes, the size limit, two
 * uploads with different boundaries in flight together, and a file name that points outside the
 * folder.
 */
package jp.quasanix.loggerserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.quasanix.stubs.LocalWorkspace;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HascLoggerServerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File folder;

	@Before
	public void startServer() throws Exception {
		folder = temp.newFolder("data");
		// Port 0 lets the OS pick a free port, and the socket is closed at once so the server can
		// bind that same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			HascLoggerServer.portNum = socket.getLocalPort();
		}
		HascLoggerServer.toggleServer(LocalWorkspace.folder(folder));
	}

	@After
	public void stopServer() throws Exception {
		// Stopping passes null, as the handler does when a server is already running.
		HascLoggerServer.toggleServer(null);
	}

	static String part(String disposition, String content) {
		// Parts use bare \n line breaks and the content is appended as is, so each content string
		// here ends in the newline that comes before the next boundary line.
		return "--XYZ\nContent-Disposition: form-data; " + disposition + "\n\n" + content;
	}

	static String upload(String filename, String content) {
		// The terminalId part comes first, then the file part, whose filename gives the base of
		// the output names (walk.log becomes walk-acc.csv). The closing --XYZ-- ends the body.
		return part("name=\"terminalId\"", "phone1\n") + part("name=\"file\"; filename=\"" + filename + "\"", content) + "--XYZ--\n";
	}

	static int request(String method, byte[] body) throws IOException {
		// getResponseCode sends the request and waits for the status. For a GET, no body or
		// content type is set.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + HascLoggerServer.portNum + "/upload").openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZ");
			connection.getOutputStream().write(body);
		}
		return connection.getResponseCode();
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void uploadWritesEachKindOfLineAndTheMetaFileAndReplacesThem() throws Exception {
		// Each line is a tag, a tab and a value. The five header tags go into walk.meta under
		// renamed keys, and each sensor tag into its own base-tag.csv in lower case, with the rows
		// kept in upload order.
		String log = "TAGS\twalk\nLOG_VERSION\t1\nTERMINAL_ID\tphone1\nTERMINAL_TYPE\tAndroid\nCOMMENT\thello\n"
				+ "ACC\t0,1,2,3\nACC\t1,4,5,6\nGYRO\t0,7,8,9\nLOC\t0,35.6,139.7\n";
		assertEquals(200, request("POST", upload("walk.log", log).getBytes(StandardCharsets.UTF_8)));

		String[] names = folder.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "walk-acc.csv", "walk-gyro.csv", "walk-loc.csv", "walk.meta" }, names);
		assertEquals("0,1,2,3\n1,4,5,6\n", read("walk-acc.csv"));
		assertEquals("0,7,8,9\n", read("walk-gyro.csv"));
		assertEquals("0,35.6,139.7\n", read("walk-loc.csv"));
		assertEquals("Tags: walk\nLogVersion: 1\nTerminalID: phone1\nTerminalType: Android\nComment: hello\n", read("walk.meta"));

		// A second upload under the same name replaces every file it writes. The meta file becomes
		// empty because no header lines are sent, and walk-gyro.csv and walk-loc.csv are not
		// checked again.
		assertEquals(200, request("POST", upload("walk.log", "ACC\t9,9,9,9\nMAG\t9,1,1,1\n").getBytes(StandardCharsets.UTF_8)));
		assertEquals("9,9,9,9\n", read("walk-acc.csv"));
		assertEquals("9,1,1,1\n", read("walk-mag.csv"));
		assertEquals("", read("walk.meta"));
	}

	@Test
	public void uploadsWithTwoBoundariesAtOnceEachSplitByTheirOwn() throws Exception {
		// The same kind of upload with boundary SLOW, written raw on a socket so that it can pause
		// halfway.
		byte[] body = upload("slow.log", "ACC\t0,1,2,3\n").replace("XYZ", "SLOW").getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("127.0.0.1", HascLoggerServer.portNum)) {
			OutputStream out = socket.getOutputStream();
			out.write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: multipart/form-data; boundary=SLOW\r\nContent-Length: "
					+ body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			// Only the first 10 bytes of the body go out, leaving this request open while another
			// with boundary XYZ completes. Each must still be split by its own boundary.
			out.write(body, 0, 10);
			out.flush();
			Thread.sleep(300);
			assertEquals(200, request("POST", upload("walk.log", "ACC\t4,5,6,7\n").getBytes(StandardCharsets.UTF_8)));
			out.write(body, 10, body.length - 10);
			out.flush();
			// Reading the status line waits until the server has finished the slow upload, so the
			// files checked below exist by then.
			assertEquals("HTTP/1.1 200 OK", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
		assertEquals("0,1,2,3\n", read("slow-acc.csv"));
		assertEquals("4,5,6,7\n", read("walk-acc.csv"));
	}

	@Test
	public void uploadOverTwoMebibytesIsRefused() throws Exception {
		// One byte over 2 MiB, that is 2,097,153 bytes of plain 'x' and not even multipart. The
		// server must answer 400 and write no file.
		byte[] body = new byte[2 * 1024 * 1024 + 1];
		Arrays.fill(body, (byte) 'x');
		assertEquals(400, request("POST", body));
		assertEquals(0, folder.list().length);
	}

	@Test
	public void getAnswersOk() throws Exception {
		assertEquals(200, request("GET", null));
	}

	@Test
	public void nameLeadingOutsideTheFolderWritesNothingOutsideIt() throws Exception {
		// The reply code is not checked. Only the target matters: ../../ from root/data points to
		// the parent of the temporary root, so neither the root nor that parent may gain a file.
		request("POST", upload("../../escape.log", "ACC\t0,1,2,3\n").getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(new String[] { "data" }, temp.getRoot().list());
		assertArrayEquals(new String[0], temp.getRoot().getParentFile().list((dir, name) -> name.contains("acc.csv")));
	}
}
