/*
 * Mutable holder for one task's account, template and filter inputs and its outcome counts and
 * file names, with a getter and setter per field and a toString for logging.
 */
package cn.com.talrolor.bo;

public class AddAimAbilityTaskVO {
    /**
     * The input settings are kept exactly as set, and nothing in this class validates them or
     * checks that they belong together.
     */
    private String aimAccount;
    private String aimPassword;
    private String aimTemplate;
    private String filterFile;
    private String aimFactory;
    private Integer taskId;


    /**
     * The result fields are boxed, so each stays null until a setter runs. No code here checks
     * that supportNum plus unSupportNum equals totalNum, or what range state takes.
     */
    private Integer supportNum;
    private Integer unSupportNum;
    private String supportFile;
    private String unSupportFile;
    private Integer totalNum;
    private Integer state;

    public String getAimFactory() {
        return aimFactory;
    }

    public void setAimFactory(String aimFactory) {
        this.aimFactory = aimFactory;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public String getAimAccount() {
        return aimAccount;
    }

    public void setAimAccount(String aimAccount) {
        this.aimAccount = aimAccount;
    }

    public String getAimPassword() {
        return aimPassword;
    }

    public void setAimPassword(String aimPassword) {
        this.aimPassword = aimPassword;
    }

    public String getAimTemplate() {
        return aimTemplate;
    }

    public void setAimTemplate(String aimTemplate) {
        this.aimTemplate = aimTemplate;
    }

    public String getFilterFile() {
        return filterFile;
    }

    public void setFilterFile(String filterFile) {
        this.filterFile = filterFile;
    }

    /**
     * Prints all twelve fields, quoting string fields in single quotes and printing unset values
     * as null. The aimPassword value appears in the output as stored, so anything that logs this
     * object writes it too.
     */
    @Override
    public String toString() {
        return "AddAimAbilityTaskVO{" +
                "aimAccount='" + aimAccount + '\'' +
                ", aimPassword='" + aimPassword + '\'' +
                ", aimTemplate='" + aimTemplate + '\'' +
                ", filterFile='" + filterFile + '\'' +
                ", aimFactory='" + aimFactory + '\'' +
                ", taskId=" + taskId +
                ", supportNum=" + supportNum +
                ", unSupportNum=" + unSupportNum +
                ", supportFile='" + supportFile + '\'' +
                ", unSupportFile='" + unSupportFile + '\'' +
                ", totalNum=" + totalNum +
                ", state=" + state +
                '}';
    }

    public void setSupportNum(Integer supportNum) {
        this.supportNum = supportNum;
    }

    public Integer getSupportNum() {
        return supportNum;
    }

    public void setUnSupportNum(Integer unSupportNum) {
        this.unSupportNum = unSupportNum;
    }

    public Integer getUnSupportNum() {
        return unSupportNum;
    }

    public void setSupportFile(String supportFile) {
        this.supportFile = supportFile;
    }

    public String getSupportFile() {
        return supportFile;
    }

    public void setUnSupportFile(String unSupportFile) {
        this.unSupportFile = unSupportFile;
    }

    public String getUnSupportFile() {
        return unSupportFile;
    }

    public void setTotalNum(Integer totalNum) {
        this.totalNum = totalNum;
    }

    public Integer getTotalNum() {
        return totalNum;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getState() {
        return state;
    }
}
