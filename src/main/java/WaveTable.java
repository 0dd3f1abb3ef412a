/**
 * Holds one shared eight-entry byte table rising from 0 to 4 and back.
 */
public interface WaveTable {
	public static final byte[] waveTable = { 0, 1, 2, 3, 4, 3, 2, 1 } ;
}
