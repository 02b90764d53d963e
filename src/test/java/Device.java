import org.microemu.app.Headless;

/** Starts MicroEmulator's headless 240x320 device once, so MIDP's Canvas and Image work under JUnit. */
final class Device {
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			// The emulator is started only once across all tests; synchronized keeps parallel
			// callers from starting it twice.
			Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml" });
			started = true;
		}
	}

	/** A new race as the MIDlet starts it, with the default settings; the rivals hold their fire. */
	static Engine race() {
		start();
		// A null MIDlet builds the race without showing it or starting its loop, so tests drive
		// frames themselves.
		Engine engine = new Engine(null);
		for (int i = 1; i < Engine.cars.length; i++) {
			Engine.cars[i].canShoot = false;
		}
		return engine;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			Engine.frameDelta = 33;
			Engine.step();
		}
	}

	/** Puts the car on a segment of a road at a lateral place, and lets the camera and view follow it. */
	static void place(RaceCar car, int road, int segment, int laneX) {
		car.road = road;
		car.segment = segment;
		car.segmentPos = 0;
		car.laneX = laneX;
		car.lane = Engine.laneAt(laneX);
		car.targetLane = car.lane;
		// The camera and view are rebuilt before projecting, so screenX and screenY match the new
		// place.
		Engine.camera.update();
		Engine.buildView();
		car.project();
	}

	/** Puts the rivals on a segment far from the places the tests use. */
	static void sendRivalsTo(int segment) {
		for (int i = 1; i < Engine.cars.length; i++) {
			place(Engine.cars[i], 0, segment, 0);
		}
	}
}
