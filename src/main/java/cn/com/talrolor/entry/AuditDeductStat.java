/*
 * Counts submitted and billed items for an audit: both counters start at 0, and addSubmit and
 * addDeduct each raise one by one using non-atomic ++, so concurrent callers need external
 * locking.
 */
package cn.com.talrolor.entry;

public class AuditDeductStat {

	/** 计费数量  **/
	private int deductNum = 0;

	/**  提交数量 **/
	private int submitNum = 0;

	public int getDeductNum() {
		return deductNum;
	}

	public void setDeductNum(int deductNum) {
		this.deductNum = deductNum;
	}

	public int getSubmitNum() {
		return submitNum;
	}

	public void setSubmitNum(int submitNum) {
		this.submitNum = submitNum;
	}

	public void addSubmit(){
		this.submitNum ++;
	}

	public void addDeduct(){
		this.deductNum ++;
	}
}
