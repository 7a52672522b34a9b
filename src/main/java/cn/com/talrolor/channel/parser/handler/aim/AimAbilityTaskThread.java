/*
 * Runs one AIM ability screening task on its own thread. It reads every line of the task's number
 * file into memory and splits the lines into batches. Each batch goes to a 20-thread pool, where a
 * filter chosen by the task's factory value classifies it. The batch results are merged into
 * supported and unsupported lists, written to two timestamped text files, and saved through the
 * DAO along with the counts. The task state is set to running first, then to stopped on success or
 * to error when the read or any later step fails.
 */
package cn.com.talrolor.channel.parser.handler.aim;

import cn.com.talrolor.bo.AddAimAbilityTaskVO;
import cn.com.talrolor.bo.ExecuteResult;
import cn.com.talrolor.channel.dao.AimFilterDAO;
import cn.com.talrolor.util.ListUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimAbilityTaskThread extends Thread {

    /**
     * 主日志
     */
    private final Logger logger = LoggerFactory.getLogger(AimAbilityTaskThread.class);

    /**
     * Supplies the task id, input file and factory, is handed to every batch filter, and receives
     * the result counts and file paths before being persisted.
     */
    private final AddAimAbilityTaskVO addAimAbilityTaskVO;

    private final AimFilterDAO aimFilterDao;


    /**
     * aim 能力筛查 文件根目录
     */
    private static final String AIM_FILTER_BASEDIR =
            SystemMessage.getString("aim_filter_basedir", "/data/sms/aim/aimFilter/");
    /**
     * 接口工厂
     */
    private static final String MENG_WANG = "MengWang";

    /**
     * 接口工厂
     */
    private static final String MOBILE_YUEXIN = "YueXin";

    /**
     * 执行中
     */
    private static final Integer RUN_STATE = 1;


    /**
     * 停止中
     */
    private static final Integer STOP_STATE = 2;


    /**
     * 执行错误中
     */
    private static final Integer ERROR_STATE = 3;


    public AimAbilityTaskThread(AddAimAbilityTaskVO addAimAbilityTaskVO, AimFilterDAO aimFilterDao) {
        this.addAimAbilityTaskVO = addAimAbilityTaskVO;
        this.aimFilterDao = aimFilterDao;
    }


    /**
     * No exception escapes this method; failures are recorded only through ERROR_STATE and the
     * log.
     */
    public void run() {
        // Counts every line read, blank ones included, so it can differ from supportNum plus
        // unSupportNum.
        int total = 0;
        AtomicInteger supportNum = new AtomicInteger(0);
        AtomicInteger unSupportNum = new AtomicInteger(0);
        List<String> supportList = new CopyOnWriteArrayList<>();
        List<String> unSupportList = new CopyOnWriteArrayList<>();
        long startTime = System.currentTimeMillis();
        // A new pool is created for every run and shut down in the finally block of the processing
        // step.
        ExecutorService executors = Executors.newFixedThreadPool(20);

        // 先更新状态为执行中
        aimFilterDao.updateAimFilterState(addAimAbilityTaskVO.getTaskId(), RUN_STATE);
        // 第一次读取全部号码
        List<String> mdnContainer = new LinkedList<>();
        // Each line is kept exactly as read, with no trimming, blank skipping or duplicate
        // removal. An empty file gives an empty list.
        try (LineNumberReader bufferedReader =
                     new LineNumberReader(new FileReader(addAimAbilityTaskVO.getFilterFile()))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                total++;
                mdnContainer.add(line);
            }
        } catch (Exception e) {
            logger.error("号码文件读取异常:" + e.getMessage(), e);
            aimFilterDao.updateAimFilterState(addAimAbilityTaskVO.getTaskId(), ERROR_STATE);
            return;
        }
        // 进行数据拆分
        List<List<String>> arrays = ListUtil.split(mdnContainer, 100);

        logger.info("文件第一次读取完成,文件总行数:{}, 共计{}次任务", total, arrays.size());

        try {
            // 定义countDownLatch
            CountDownLatch countDownLatch = new CountDownLatch(arrays.size());
            // 定义CompletableFuture
            List<CompletableFuture<ExecuteResult>> futures = new ArrayList<>();
            String aimFactory = addAimAbilityTaskVO.getAimFactory();

            for (List<String> array : arrays) {
                CompletableFuture<ExecuteResult> executeResultCompletableFuture =
                        CompletableFuture.supplyAsync(() -> {
                            // A new filter instance is made per batch, so batches share only the
                            // VO and the latch.
                            if (MENG_WANG.equals(aimFactory)) {
                                AimAbilityFilterBase aimAbilityFilterBase =
                                        new AimAbilityFilterMontnets();
                                return aimAbilityFilterBase.startTask(array, addAimAbilityTaskVO,
                                        countDownLatch);
                            } else if (MOBILE_YUEXIN.equals(aimFactory)) {
                                AimAbilityFilterBase aimAbilityFilterBase =
                                        new AimAbilityFilterYuexin();
                                return aimAbilityFilterBase.startTask(array, addAimAbilityTaskVO,
                                        countDownLatch);
                            }
                            // For an unrecognised factory, the batch counts down the latch itself
                            // and returns zero counts. The task still ends in STOP_STATE, with two
                            // empty result files.
                            countDownLatch.countDown();
                            return new ExecuteResult(Collections.emptyList(),
                                    Collections.emptyList(), 0, 0);
                        }, executors);
                futures.add(executeResultCompletableFuture);
            }
            // Blocks until every batch is done. If any batch completed exceptionally, join throws
            // a CompletionException, which the outer catch turns into ERROR_STATE.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // One-based batch index, used only in the error log.
            int addCount = 0;
            for (CompletableFuture<ExecuteResult> future : futures) {
                addCount++;
                try {
                    ExecuteResult executeResult = future.get();
                    supportNum.addAndGet(executeResult.getSupportNum());
                    unSupportNum.addAndGet(executeResult.getUnSupportNum());
                    supportList.addAll(executeResult.getSupportList());
                    unSupportList.addAll(executeResult.getUnSupportList());
                } catch (Exception e) {
                    logger.error("第" + addCount + "次任务执行异常:" + e.getMessage(), e);
                }
            }
            // 等待5分钟
            boolean await = countDownLatch.await(5, TimeUnit.MINUTES);
            if (!await) {
                logger.error("等待超时,任务执行失败");
            }
            logger.info("全部执行完了,支持的数量:" + supportNum.get() + ",不支持的数量:" + unSupportNum.get() + ",总数:" + total);

            // Adds a separator only when needed, so "/data/sms/aim/aimFilter/" and
            // "/data/sms/aim/aimFilter" both become "/data/sms/aim/aimFilter/aimFilterResult/".
            String baseSavePath =
                    AIM_FILTER_BASEDIR.endsWith("/") ? AIM_FILTER_BASEDIR + "aimFilterResult/"
                            : AIM_FILTER_BASEDIR + "/aimFilterResult/";
            // The mkdirs result is not checked. If it fails, writeFile throws and the task is
            // marked ERROR_STATE.
            if (!new File(baseSavePath).exists()) {
                new File(baseSavePath).mkdirs();
            }
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
            // One millisecond-resolution timestamp is shared by both file names, so a support file
            // and an unSupport file from the same run carry the same suffix.
            String nowDate = dateTimeFormatter.format(LocalDateTime.now());
            String supportSavePath = baseSavePath + "support_" + nowDate + ".txt";
            writeFile(supportList, supportSavePath);
            String unSupportSavePath = baseSavePath + "unSupport_" + nowDate + ".txt";
            writeFile(unSupportList, unSupportSavePath);
            // The VO fields are set first so that updateAimFilterInfo can persist counts, paths,
            // total and state in one call.
            addAimAbilityTaskVO.setSupportNum(supportNum.get());
            addAimAbilityTaskVO.setUnSupportNum(unSupportNum.get());
            addAimAbilityTaskVO.setSupportFile(supportSavePath);
            addAimAbilityTaskVO.setUnSupportFile(unSupportSavePath);
            addAimAbilityTaskVO.setTotalNum(total);

            // 更新一下状态
            addAimAbilityTaskVO.setState(STOP_STATE);
            aimFilterDao.updateAimFilterInfo(addAimAbilityTaskVO);
            long endTime = System.currentTimeMillis();

            long useTime = (endTime - startTime);
            // Durations over 1000 ms are logged in whole seconds, truncated, so 1999 ms logs as 1
            // second. Exactly 1000 ms is logged as milliseconds.
            if (useTime > 1000) {
                logger.info("执行时间:" + (endTime - startTime) / 1000 + "秒");
            } else {
                logger.info("执行时间:" + (endTime - startTime) + "毫秒");
            }
        } catch (Exception e) {
            // Reached by failures in processing, directory creation or file writing, although the
            // message reuses the read-error wording.
            logger.error("号码文件读取异常:" + e.getMessage(), e);
            aimFilterDao.updateAimFilterState(addAimAbilityTaskVO.getTaskId(), ERROR_STATE);
        } finally {
            // Does not wait for termination; after the join, submitted batches have already
            // finished.
            if (!executors.isShutdown()) {
                executors.shutdown();
            }
        }
    }


    /**
     * Write errors are logged and rethrown as an unchecked exception, so the caller can tell a
     * failed write from a successful one.
     */
    private void writeFile(List<String> list, String filePath) {
        // FileWriter replaces any existing file at the path and uses the platform default charset.
        // Each entry becomes one line, and an empty list produces an empty file.
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(filePath));
            for (String s : list) {
                bufferedWriter.write(s);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
        } catch (Exception e) {
            logger.error(filePath + " 写入文件异常:" + e.getMessage());
            throw new IllegalStateException(filePath + " 写入文件异常:" + e.getMessage(), e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    // By this point a successful flush has already written the data, so a close
                    // failure is only logged and does not fail the task.
                    bufferedWriter.close();
                } catch (IOException e) {
                    logger.error(filePath + " 关闭流异常:" + e.getMessage());
                }
            }
        }
    }
}
