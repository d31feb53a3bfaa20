/*
 * Dated record of nine integer counters, each exposed by a getter except the date. The constructor
 * assigns them strictly by position, so callers must pass the arguments in the declared order.
 */
package app.labresult;

import java.util.Date;
import java.util.List;

public class MultiValueResult extends LabEntry {

	private Date date;
	private int total;
	private int completed;
	private int failed;
	private int ready;
	private int cancelled;
	private int pending;
	private int queued;
	private int retries;
	private int skipped;

	/**
	 * All parameters are ints in a long positional list, so swapped arguments still compile and go
	 * unnoticed.
	 */
	public MultiValueResult(List<int[]> rawData, Date date, int total, int completed, int failed, int ready, int cancelled, int pending, int queued, int retries, int skipped) {
		super(rawData);
		this.date = date;
		this.total = total;
		this.completed = completed;
		this.failed = failed;
		this.ready = ready;
		this.cancelled = cancelled;
		this.pending = pending;
		this.queued = queued;
		this.retries = retries;
		this.skipped = skipped;
	}

	public int getCompleted() {
		return completed;
	}

	public int getFailed() {
		return failed;
	}

	public int getReady() {
		return ready;
	}

	public int getCancelled() {
		return cancelled;
	}

	public int getPending() {
		return pending;
	}

	public int getRetries() {
		return retries;
	}

	public int getTotal() {
		return total;
	}

	public int getQueued() {
		return queued;
	}

	public int getSkipped() {
		return skipped;
	}

}
