/*
 * Holds one price and traffic record as a mutable bean that mixes stored figures with query
 * settings in the same object. Prices, counts and ids are boxed Integers, the income, cost and
 * commission totals are Longs, the two inter fields are BigDecimal values, and stat_time is a
 * Date, while sorting, column, export size and saler-list fields sit beside them. Accessors only
 * store and return references, with no checks and no derived values, so gross_profit is whatever
 * the caller sets rather than something computed from sprice and cprice. toString is the one
 * method with logic and prints the fields on a single line.
 */
package cn.com.talrolor.bo.alarm;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * There is no explicit constructor, so the default one leaves every instance field null until its
 * setter is called.
 */
public class PriceRecord {
    private static final long serialVersionUID = -7171619371286153263L;
    private Integer id;
    /**
     * sprice and cprice are stored separately; nothing in this class relates them to gross_profit,
     * so keeping the three consistent is up to the code that fills the record.
     */
    private Integer sprice;//下游价格
    private Integer cprice;//上游价格
    private Integer gross_profit;//毛利
    private Integer gross_margin;
    private String createtime;
    private Integer channelid;
    private String queryType;
    /**
     * Boxed Integer with no restriction on its values here; an unset flag is null, not 0.
     */
    private Integer ismon;//是否计费
    private Integer spid;
    private String sp_name;

    private String createtime1;


    private Integer arrive_succ;
    private Integer arrive_fail;
    private Integer submit_succ;
    private Integer submit_fail;
    /**
     * unknow and unknown (further down) are separate fields with their own accessors, so a value
     * set through setUnknow is not seen by getUnknown, and toString prints both.
     */
    private Integer unknow;
    /**
     * The money totals use Long, which holds values past the Integer cap of 2,147,483,647; for
     * example 3,000,000,000 fits here but would wrap to a negative number if forced into an int.
     */
    private Long un_income;
    private Long un_cost;
    private Integer sp_type;
    /**
     * A Date here, unlike the String stat_time of BlackPhoneSummary; toString prints it through
     * Date's own toString.
     */
    private Date stat_time;
    private Integer commission_price;//佣金比率
    private String channel_name;

    private Integer num;
    private Long income;
    private Long cost;
    private Integer hy;
    private Integer yx;
    private Integer noProfit;
    private Integer spOrChannel;
    private String price;
    private String country;
    /**
     * BigDecimal keeps exact decimal digits and scale, so 0.10 stays 0.10 instead of the nearest
     * double; these two are the only non-integer numeric fields in the class.
     */
    private BigDecimal interIncome;
    private BigDecimal interPriceRate;

    private String province;


    private String provinceNetPrice;

    /**
     * sppid and scpid are plain Integers with no link here to spid or channelid; each is set and
     * read on its own.
     */
    private Integer sppid;
    private Integer scpid;


    private Integer succ;
    private Integer unknown;
    private Integer nettype;
    private Integer fail;

    private String orderType;
    private String col;

    private Long commission;
    private Integer exportExcelSize;

    private Integer otype;
    private String sp_saler;
    /**
     * setSalerList stores the caller's list reference, so later adds or removes on that list show
     * up through getSalerList and in toString.
     */
    private List<String> salerList;
    private Integer adjustPrice;
    private String chk_value;
    private String head_value;
    /**
     * The accessors follow the field's spelling, getBalckPrice and setBalckPrice, so by JavaBeans
     * naming the property is balckPrice.
     */
    private Integer balckPrice;

    public Integer getBalckPrice() {
        return balckPrice;
    }

    public void setBalckPrice(Integer balckPrice) {
        this.balckPrice = balckPrice;
    }

    public String getChk_value() {
        return chk_value;
    }

    public void setChk_value(String chk_value) {
        this.chk_value = chk_value;
    }

    public String getHead_value() {
        return head_value;
    }

    public void setHead_value(String head_value) {
        this.head_value = head_value;
    }

    public Integer getAdjustPrice() {
        return adjustPrice;
    }

    public void setAdjustPrice(Integer adjustPrice) {
        this.adjustPrice = adjustPrice;
    }

    public String getSp_saler() {
        return sp_saler;
    }

    public void setSp_saler(String sp_saler) {
        this.sp_saler = sp_saler;
    }

    public List<String> getSalerList() {
        return salerList;
    }

    public void setSalerList(List<String> salerList) {
        this.salerList = salerList;
    }

    public Integer getOtype() {
        return otype;
    }

    public void setOtype(Integer otype) {
        this.otype = otype;
    }

    public Integer getExportExcelSize() {
        return exportExcelSize;
    }

    public void setExportExcelSize(Integer exportExcelSize) {
        this.exportExcelSize = exportExcelSize;
    }

    public Long getCommission() {
        return commission;
    }

    public void setCommission(Long commission) {
        this.commission = commission;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    public Integer getFail() {
        return fail;
    }

    public void setFail(Integer fail) {
        this.fail = fail;
    }

    public Integer getNettype() {
        return nettype;
    }

    public void setNettype(Integer nettype) {
        this.nettype = nettype;
    }

    /**
     * Reads only unknown and never falls back to unknow when this one is null.
     */
    public Integer getUnknown() {
        return unknown;
    }

    public void setUnknown(Integer unknown) {
        this.unknown = unknown;
    }

    public Integer getUnknow() {
        return unknow;
    }
    public void setUnknow(Integer unknow) {
        this.unknow = unknow;
    }

    public Integer getSucc() {
        return succ;
    }

    public void setSucc(Integer succ) {
        this.succ = succ;
    }
    public Integer getSppid() {
        return sppid;
    }

    public void setSppid(Integer sppid) {
        this.sppid = sppid;
    }

    public Integer getScpid() {
        return scpid;
    }

    public void setScpid(Integer scpid) {
        this.scpid = scpid;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvinceNetPrice() {
        return provinceNetPrice;
    }

    public void setProvinceNetPrice(String provinceNetPrice) {
        this.provinceNetPrice = provinceNetPrice;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Integer getSpOrChannel() {
        return spOrChannel;
    }

    public void setSpOrChannel(Integer spOrChannel) {
        this.spOrChannel = spOrChannel;
    }

    public Integer getNoProfit() {
        return noProfit;
    }

    public void setNoProfit(Integer noProfit) {
        this.noProfit = noProfit;
    }

    public Integer getHy() {
        return hy;
    }

    public void setHy(Integer hy) {
        this.hy = hy;
    }

    public Integer getYx() {
        return yx;
    }

    public void setYx(Integer yx) {
        this.yx = yx;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Long getUn_income() {
        return un_income;
    }

    public void setUn_income(Long un_income) {
        this.un_income = un_income;
    }

    public Long getUn_cost() {
        return un_cost;
    }

    public void setUn_cost(Long un_cost) {
        this.un_cost = un_cost;
    }

    public Long getIncome() {
        return income;
    }

    public void setIncome(Long income) {
        this.income = income;
    }

    public Long getCost() {
        return cost;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }
    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }
    public Integer getCommission_price() {
        return commission_price;
    }

    public void setCommission_price(Integer commission_price) {
        this.commission_price = commission_price;
    }
    public Date getStat_time() {
        return stat_time;
    }

    /**
     * Keeps the caller's Date instance and getStat_time returns that same instance, so changing
     * the Date elsewhere also changes this record.
     */
    public void setStat_time(Date stat_time) {
        this.stat_time = stat_time;
    }
    public Integer getSp_type() {
        return sp_type;
    }

    public void setSp_type(Integer sp_type) {
        this.sp_type = sp_type;
    }

    public String getCreatetime1() {
        return createtime1;
    }

    public void setCreatetime1(String createtime1) {
        this.createtime1 = createtime1;
    }

    public Integer getSpid() {
        return spid;
    }

    public void setSpid(Integer spid) {
        this.spid = spid;
    }

    public String getSp_name() {
        return sp_name;
    }

    public void setSp_name(String sp_name) {
        this.sp_name = sp_name;
    }



    public Integer getIsmon() {
        return ismon;
    }

    public void setIsmon(Integer ismon) {
        this.ismon = ismon;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public Integer getGross_profit() {
        return gross_profit;
    }

    public void setGross_profit(Integer gross_profit) {
        this.gross_profit = gross_profit;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public Integer getChannelid() {
        return channelid;
    }

    public void setChannelid(Integer channelid) {
        this.channelid = channelid;
    }

    public Integer getSprice() {
        return sprice;
    }

    public void setSprice(Integer sprice) {
        this.sprice = sprice;
    }

    public Integer getCprice() {
        return cprice;
    }

    public void setCprice(Integer cprice) {
        this.cprice = cprice;
    }

    public Integer getArrive_succ() {
        return arrive_succ;
    }

    public void setArrive_succ(Integer arrive_succ) {
        this.arrive_succ = arrive_succ;
    }

    public Integer getArrive_fail() {
        return arrive_fail;
    }

    public void setArrive_fail(Integer arrive_fail) {
        this.arrive_fail = arrive_fail;
    }

    public Integer getSubmit_succ() {
        return submit_succ;
    }

    public void setSubmit_succ(Integer submit_succ) {
        this.submit_succ = submit_succ;
    }

    public Integer getSubmit_fail() {
        return submit_fail;
    }

    public void setSubmit_fail(Integer submit_fail) {
        this.submit_fail = submit_fail;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returns the stored BigDecimal; since BigDecimal is immutable, sharing it cannot alter the
     * record, unlike the Date in stat_time.
     */
    public BigDecimal getInterIncome() {
        return interIncome;
    }

    public void setInterIncome(BigDecimal interIncome) {
        this.interIncome = interIncome;
    }

    public BigDecimal getInterPriceRate() {
        return interPriceRate;
    }

    public void setInterPriceRate(BigDecimal interPriceRate) {
        this.interPriceRate = interPriceRate;
    }

    /**
     * Builds the text by string concatenation: a null number prints as null without quotes, while
     * a String field is wrapped in single quotes even when null, so an unset sp_name shows as
     * sp_name='null' and an unset spid as spid=null.
     */
    @Override
    public String toString() {
        // Fields follow declaration order, except that gross_margin is not printed; a record with
        // only id=7 and sprice=100 set begins PriceRecord{id=7, sprice=100, cprice=null,
        // gross_profit=null, createtime='null', and salerList prints through List's toString, such
        // as [a, b], or null.
        return "PriceRecord{" +
                "id=" + id +
                ", sprice=" + sprice +
                ", cprice=" + cprice +
                ", gross_profit=" + gross_profit +
                ", createtime='" + createtime + '\'' +
                ", channelid=" + channelid +
                ", queryType='" + queryType + '\'' +
                ", ismon=" + ismon +
                ", spid=" + spid +
                ", sp_name='" + sp_name + '\'' +
                ", createtime1='" + createtime1 + '\'' +
                ", arrive_succ=" + arrive_succ +
                ", arrive_fail=" + arrive_fail +
                ", submit_succ=" + submit_succ +
                ", submit_fail=" + submit_fail +
                ", unknow=" + unknow +
                ", un_income=" + un_income +
                ", un_cost=" + un_cost +
                ", sp_type=" + sp_type +
                ", stat_time=" + stat_time +
                ", commission_price=" + commission_price +
                ", channel_name='" + channel_name + '\'' +
                ", num=" + num +
                ", income=" + income +
                ", cost=" + cost +
                ", hy=" + hy +
                ", yx=" + yx +
                ", noProfit=" + noProfit +
                ", spOrChannel=" + spOrChannel +
                ", price='" + price + '\'' +
                ", country='" + country + '\'' +
                ", interIncome=" + interIncome +
                ", interPriceRate=" + interPriceRate +
                ", province='" + province + '\'' +
                ", provinceNetPrice='" + provinceNetPrice + '\'' +
                ", sppid=" + sppid +
                ", scpid=" + scpid +
                ", succ=" + succ +
                ", unknown=" + unknown +
                ", nettype=" + nettype +
                ", fail=" + fail +
                ", orderType='" + orderType + '\'' +
                ", col='" + col + '\'' +
                ", commission=" + commission +
                ", exportExcelSize=" + exportExcelSize +
                ", otype=" + otype +
                ", sp_saler='" + sp_saler + '\'' +
                ", salerList=" + salerList +
                ", adjustPrice=" + adjustPrice +
                ", chk_value='" + chk_value + '\'' +
                ", head_value='" + head_value + '\'' +
                ", balckPrice=" + balckPrice +
                '}';
    }
}
