package bratatix.wp.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bratatix.utils.DatatypeConverter;
import bratatix.wp.model.capacity.MessageCapacityTest;
import bratatix.wp.model.capacity.MessageCapacityTestFactory;
import bratatix.wp.model.devices.DevicesStorage;
import bratatix.wp.model.devices.UUEndDevice;
import bratatix.wp.model.messages.PSDownlink;
import bratatix.wp.model.messages.PSUplink;
import bratatix.wp.model.messages.pscommands.*;
import bratatix.wp.model.messages.pscommands.responses.PSCommandResponseGetBaseChannel;
import bratatix.wp.psconnection.PSConnectionErrorCode;
import bratatix.wp.psconnection.SocketPSConnectionManager;
import bratatix.wp.psconnection.UUBaseFinder;
import bratatix.wp.psconnection.auth.PSAuth;
import stubs.BaseStationStandIn;

/** MessageController and the connection layer against the base-station stand-in on loopback. */
class MessageControllerStandInTest {

	/** Listed in the stand-in's uplinks file (answers downlinks starting F0, and pings); UNKNOWN is not. */
	static final byte[] LISTED = DatatypeConverter.parseHexBinary("B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2B2");
	static final byte[] UNKNOWN = DatatypeConverter.parseHexBinary("C3C3C3C3C3C3C3C3C3C3C3C3C3C3C3C3");

	/**
	 * A CopyOnWriteArrayList, because observer callbacks add entries while the test thread reads
	 * and awaits the list size.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	BaseStationStandIn bs;
	DevicesController dc;
	MessageController mc;

	@BeforeEach
	void start(@TempDir Path dir) throws Exception {
		Path uplinks = Files.writeString(dir.resolve("uplinks.txt"),
				"# test device\n" + DatatypeConverter.printHexBinary(LISTED) + " 09 reply:F0\n");
		bs = new BaseStationStandIn(0, uplinks);
		bs.start();
		// Storages are cleared before the controllers are built, so devices and messages from an
		// earlier test are not counted here.
		DevicesStorage.getInstance().clear();
		PSMessageStorage.getInstance().restart();
		UserManager.getInstance().setPsAuth(new PSAuth());
		dc = new DevicesController();
		mc = new MessageController(dc);
		PSMessageStorage.getInstance().setDevicesController(dc);
		mc.addConnectionObserver(new ConnectionObserver() {
			public void connectionFailed(PSConnectionErrorCode code) {
				events.add("failed " + code);
			}

			public void authenticationFinished(boolean ok) {
				events.add("auth " + ok);
			}
		});
	}

	@AfterEach
	void stop() {
		dc.stopTrackingInactiveDevices();
		mc.disconnect();
		bs.stop();
	}

	void connect() {
		int port = bs.getPort();
		// Each call builds a new SocketPSConnectionManager with its own queue, so a second connect
		// in one test does not reuse the first one.
		mc.connect("127.0.0.1", port, new SocketPSConnectionManager("127.0.0.1", port, mc, new LinkedBlockingQueue<>()));
	}

	/** The listed device, once its status has arrived. */
	UUEndDevice connectAndGetListed() throws InterruptedException {
		connect();
		await(() -> DevicesStorage.getInstance().getDevice(LISTED) != null);
		return DevicesStorage.getInstance().getDevice(LISTED);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails as soon as 5 seconds pass with the condition still false.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	@Test
	void connectAuthenticatesAndReportsFailures() throws Exception {
		UserManager.getInstance().setPsAuth(new PSAuth() {
			public byte[] getAuthData() {
				return new byte[0];
			}
		});
		connect();
		// Checked with no await, so the failed login is already recorded when connect returns.
		assertEquals(List.of("auth false"), events);
		assertFalse(mc.isConnected().get());
		UserManager.getInstance().setPsAuth(new PSAuth());
		connect();
		assertEquals("auth true", events.get(1));
		assertTrue(mc.isConnected().get());
		// 02 01 is the same id that discovery later reports as "0201".
		assertArrayEquals(new byte[] { 2, 1 }, dc.getBaseStationId());
		bs.stop();
		await(() -> events.size() == 3);
		assertEquals("failed CONNECTION_LOST", events.get(2));
		assertFalse(mc.isConnected().get());
		// port 1, below the ephemeral range: a freed ephemeral port may let the socket connect to itself
		mc.connect("127.0.0.1", 1, new SocketPSConnectionManager("127.0.0.1", 1, mc, new LinkedBlockingQueue<>()));
		// events keeps everything from the whole test; connecting to a closed port adds
		// CONNECTION_REFUSED as the fourth entry.
		assertEquals(List.of("auth false", "auth true", "failed CONNECTION_LOST", "failed CONNECTION_REFUSED"), events);
	}

	@Test
	void commandResponsesReachTheirDelegates() throws Exception {
		connect();
		List<PSCommand> answered = new CopyOnWriteArrayList<>();
		PSCommandDelegate delegate = answered::add;
		// All three commands share one delegate, so answered records the order in which responses
		// came back.
		PSCommand set = new PSCommandSetBaseChannel((short) 42, delegate), get = new PSCommandGetBaseChannel(delegate);
		// arguments missing: the stand-in NAKs it
		PSCommand malformed = new PSCommand(delegate, PSCommandSetBaseChannel.CODE, "malformed") {
			protected byte[] getArguments() {
				return new byte[0];
			}

			public String getContentString() {
				return "";
			}
		};
		mc.sendMessages(List.of(set, get, malformed));
		await(() -> answered.size() == 3);
		assertEquals(List.of(set, get, malformed), answered);
		assertEquals(PSCommand.STATUS_SUCCESS, set.getStatusStr());
		assertEquals("42", bs.get("baseChannel"));
		assertEquals(42, ((PSCommandResponseGetBaseChannel) get.getResponse()).getBaseChannel());
		// The NAK's error code 1 reaches the command's response and appears in its status string
		// as " (1)".
		assertEquals(1, malformed.getResponse().getErrorCode());
		assertEquals(PSCommand.STATUS_FAILED + " (1)", malformed.getStatusStr());
		assertEquals(List.of(set, get, malformed), PSMessageStorage.getInstance().getCommands(3));
	}

	@Test
	void downlinksAreAcknowledgedAndAnsweredByAnUplink() throws Exception {
		UUEndDevice ed = connectAndGetListed();
		PSDownlink known = new PSDownlink(new byte[] { (byte) 0xF0, 1 }, LISTED);
		PSDownlink unknown = new PSDownlink(new byte[] { (byte) 0xF0 }, UNKNOWN);
		mc.sendMessages(List.of(known, unknown));
		// Waits for both acks and for the answering uplink, which arrives separately from the
		// acks.
		await(() -> known.getAckStatus() != null && unknown.getAckStatus() != null && ed.getUplinksCounter() == 1);
		assertEquals(0, known.getAckStatus());
		assertTrue(known.getTargetExists());
		assertEquals(1, unknown.getAckStatus());
		assertFalse(unknown.getTargetExists());
		assertEquals(1L, ed.getDownlinksCounter());
		assertNotNull(ed.getLastUplinkRssi());
		List<PSUplink> uplinks = PSMessageStorage.getInstance().getUplinks();
		assertEquals(1, uplinks.size());
		assertArrayEquals(LISTED, uplinks.get(0).getTarget());
		// {9} is the payload from the "09" on the device's line in the uplinks file.
		assertArrayEquals(new byte[] { 9 }, uplinks.get(0).getApplicationData());
		// Both downlinks are stored, the one to the missing device included.
		assertEquals(2, PSMessageStorage.getInstance().getDownlinksCount());
	}

	@Test
	void discoveryFindsTheStandIn() {
		System.setProperty("bratatix.discovery.address", "127.0.0.1");
		UUBaseFinder finder = new UUBaseFinder();
		finder.findBaseStations(bs.getPort(), 500);
		// The finder's only result is keyed "0201", the same base-station id the login reports.
		assertEquals(Map.of("0201", InetAddress.getLoopbackAddress()), finder.getResults());
	}

	@Test
	void fileIsSentAFragmentAfterEachAcknowledgement(@TempDir Path dir) throws Exception {
		connect();
		// With fragments of 1024 bytes, as the offsets below show, 2 * 1024 + 100 = 2148 bytes
		// gives three fragments at 0, 1024 and 2048, the last one 100 bytes long.
		byte[] content = new byte[2 * FileTransferManager.FRAGMENT_SIZE + 100];
		// A fixed seed, so the content is the same on every run.
		new Random(3).nextBytes(content);
		FileTransferManager ftm = new FileTransferManager(Files.write(dir.resolve("f.bin"), content).toFile(),
				"/opt/f.bin", "root", "wheel", 0755);
		List<PSCommandPutFileEx> sent = new CopyOnWriteArrayList<>();
		AtomicBoolean done = new AtomicBoolean();
		// Each response asks FileTransferManager for the next fragment, so only one fragment is in
		// flight at a time; null means the whole file has been sent.
		PSCommandDelegate next = new PSCommandDelegate() {
			public void commandandReceivedResponse(PSCommand command) {
				PSCommandPutFileEx fragment = ftm.getNextCommandFileFragment(this);
				if (fragment == null) {
					done.set(true);
				} else {
					sent.add(fragment);
					mc.sendMessage(fragment);
				}
			}
		};
		// The first fragment is sent by hand to start the chain of responses.
		sent.add(ftm.getNextCommandFileFragment(next));
		mc.sendMessage(sent.get(0));
		await(done::get);
		assertEquals(List.of(0, 1024, 2048), sent.stream().map(PSCommandPutFileEx::getOffset).toList());
		assertTrue(sent.stream().allMatch(f -> f.getResponse().isSuccess()));
		assertArrayEquals(content, bs.getFile("/opt/f.bin"));
	}

	@Test
	void silentDeviceIsMarkedInactive() throws Exception {
		UUEndDevice listed = connectAndGetListed();
		UUEndDevice silent = DevicesStorage.getInstance().getOrAddDevice(UNKNOWN);
		// Short periods, so the silent device turns inactive well within await's 5 seconds.
		dc.setInactiveDevicesInactivePeriod(200);
		dc.setInactiveDevicesPingTimeout(600);
		dc.startTrackingInactiveDevices(mc);
		await(silent::isInactive);
		Thread.sleep(600); // one more tracking tick
		assertFalse(listed.isInactive());
		// The listed device was pinged and its pong was recorded, and it stays active.
		assertTrue(PSMessageStorage.getInstance().getCommands(100).stream().anyMatch(c -> c instanceof PSCommandPingEndDevice p
				&& Arrays.equals(p.getUuid(), LISTED) && p.getPong() != null));
	}

	@Test
	void capacityTestSendsItsCountOrStops() throws Exception {
		UUEndDevice ed = connectAndGetListed();
		MessageCapacityTest test = MessageCapacityTestFactory.createTest(10, 8, ed, 0, mc, dc, 4);
		Thread thread = new Thread(test);
		thread.start();
		// Joined with a time limit; isRunning false and a counter of 4 show the test ended by
		// itself after its count.
		thread.join(5000);
		assertFalse(test.isRunning());
		assertEquals(4L, test.getCounter());
		List<PSDownlink> sent = PSMessageStorage.getInstance().getDownlinks(10);
		assertEquals(4, sent.size());
		for (int i = 0; i < 4; i++) {
			byte[] payload = sent.get(i).getApplicationData();
			// The first payload byte runs from 0 to 3 across the four downlinks, and each goes to
			// endpoint 1.
			assertArrayEquals(new byte[] { (byte) i, 0, 0, 0, 8, 0, 0, 0 }, payload);
			assertEquals(1, sent.get(i).getEndpoint());
		}
		assertEquals(4L, ed.getDownlinksCounter());
		// With null in place of 4, the test keeps sending until stop is called.
		MessageCapacityTest endless = MessageCapacityTestFactory.createTest(10, 8, ed, 2, mc, dc, null);
		Thread endlessThread = new Thread(endless);
		endlessThread.start();
		// Waits for at least two sends, so stop ends a test that is already running.
		await(() -> endless.getCounter() >= 2);
		endless.stop();
		endlessThread.join(5000);
		assertFalse(endlessThread.isAlive());
	}
}
