/*
 * Base for provider calls that split a batch of numbers into receivable and failed lists for one
 * task and release the caller's latch. MONTH_FORMAT builds the ten-digit timestamp used in request
 * signing.
 */
package cn.com.talrolor.channel.parser.handler.aim;

import cn.com.talrolor.bo.AddAimAbilityTaskVO;
import cn.com.talrolor.bo.ExecuteResult;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class AimAbilityFilterBase {

    protected static final FastDateFormat MONTH_FORMAT = FastDateFormat.getInstance("MMddHHmmss");

    protected abstract ExecuteResult startTask(List<String> filterList, AddAimAbilityTaskVO addAimAbilityTask, CountDownLatch countDownLatch);
}
