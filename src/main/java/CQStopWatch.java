/**
 * Starts when constructed; elapsedTime gives the seconds since then.
 */
public class CQStopWatch {

	private final long m_start = System.nanoTime();

	public double elapsedTime() {
		return (System.nanoTime() - m_start) / 1000000000.0;
	}
}
