/*
 * Plain holder of six long counters in two groups, submit and arrive, each with a total, a success
 * and a failure count. The fields are private, so they are set and read only through the getters
 * and setters below.
 */
package cn.com.talrolor.channel.summary;

/**
 * Submit and arrive counters of one sp/channel, read from the channel_ summary hashes.
 */
public class StatBean {

	/**
	 * Each counter starts at 0, so one that is never set reads as zero, not null. Nothing here
	 * keeps total equal to succ plus fail, because each counter is set on its own.
	 */
	private long submit_total;
	private long submit_succ;
	private long submit_fail;
	private long arrive_total;
	private long arrive_succ;
	private long arrive_fail;

	public long getSubmit_total() {
		return submit_total;
	}

	public void setSubmit_total(long submit_total) {
		this.submit_total = submit_total;
	}

	public long getSubmit_succ() {
		return submit_succ;
	}

	public void setSubmit_succ(long submit_succ) {
		this.submit_succ = submit_succ;
	}

	public long getSubmit_fail() {
		return submit_fail;
	}

	public void setSubmit_fail(long submit_fail) {
		this.submit_fail = submit_fail;
	}

	public long getArrive_total() {
		return arrive_total;
	}

	public void setArrive_total(long arrive_total) {
		this.arrive_total = arrive_total;
	}

	public long getArrive_succ() {
		return arrive_succ;
	}

	public void setArrive_succ(long arrive_succ) {
		this.arrive_succ = arrive_succ;
	}

	public long getArrive_fail() {
		return arrive_fail;
	}

	public void setArrive_fail(long arrive_fail) {
		this.arrive_fail = arrive_fail;
	}
}
