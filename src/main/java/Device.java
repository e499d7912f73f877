/**
 * A per-device hook class; this build keeps no state in it.
 */
public class Device {
	// a standard MIDP 2.0 phone needs no device-specific setup
	public static void init() {
	}
}
