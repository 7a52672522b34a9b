/*
 * Polls for phone-pool import tasks once a second and handles each task on its own new thread. A
 * task is first set to status 1. Its file of numbers is then read, and lines that are blank or not
 * all digits are dropped. Repeats within the file and numbers already in the pool are removed, and
 * the rest are split into the task's number of groups. Each group gets a row in
 * sms_phonepool_group, whose ID is read back by the generated name, and its numbers are
 * batch-inserted into sms_phonepool. Progress counters are written back after each lookup chunk,
 * and a finished run closes the task with status 2 and a finish time.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.abstractHandle.AbstractFileReadHandle;
import cn.com.talrolor.channel.dao.SmsPhonePoolTaskDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.ListUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.Tools;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsPhonePoolTaskHandle extends HookThread {

    private final static Logger logger = LoggerFactory.getLogger(SmsPhonePoolTaskHandle.class);
    /**
     * Status 1 marks a task as picked up by phonePoolFileRun.
     */
    private final static Integer INIT_1 = 1;
    /**
     * Used as the finished status and also as the data_type and isused values of each new group
     * row.
     */
    private final static Integer INIT_2 = 2;

    private SmsPhonePoolTaskDAO smsPhonePoolTaskDAO = SmsPhonePoolTaskDAO.getInstance();

    /**
     * Matches strings made only of digits, including the empty string; blank lines are filtered
     * out before this check, so only non-empty digit strings survive.
     */
    private static String regex = "^[0-9]*$";

    // 每批次插入数量
    public static final int packSize = SystemMessage.getInteger("packSize", 20);

    /**
     * 单任务处理：更新任务状态后异步处理
     */
    public void phonePoolFileRun(Map<String, Object> objectMap) {
        // The in-memory map gets status 1 only when the DAO reports success, but the worker thread
        // below starts either way.
        Boolean updateStatus = smsPhonePoolTaskDAO.updateSmsPhonePoolTaskStatus(INIT_1, (Integer) objectMap.get("id"), null, null, null, null);
        if (updateStatus) {
            objectMap.put("status", INIT_1);
        }
        logger.info("SmsPhonePoolTaskHandle|phonePoolFileRun");
        PhonePoolFileRunnable phonePoolFileRunnable = new PhonePoolFileRunnable(objectMap);
        // Each task gets a fresh, unpooled thread, so the polling loop never waits on file
        // processing.
        new Thread(phonePoolFileRunnable).start();
    }

    /**
     * 轮询业务
     */
    @Override
    public void run() {
        logger.info("SmsPhonePoolTaskHandle|run");
        // stop comes from HookThread and is checked before each poll, so the loop ends only after
        // it is set.
        while (!stop) {
            try {
                List<Map<String, Object>> reReportTask = smsPhonePoolTaskDAO.getSmsPhonePoolTask();
                if (reReportTask.size() > 0) {
                    logger.info("SmsPhonePoolTaskHandle|run| list size:{},content:{}", reReportTask.size(), reReportTask);

                    for (int i = 0; i < reReportTask.size(); i++) {
                        Map<String, Object> map = reReportTask.get(i);
                        // 异步处理任务
                        phonePoolFileRun(map);
                    }
                }
            } catch (Exception e) {
                // Any failure while fetching or dispatching is logged, and the loop goes on to the
                // next poll.
                logger.error(e.getMessage() + "_", e);
            }
            try {
                Thread.sleep(1000 * 1);
            } catch (InterruptedException e) {
                // An interrupt only prints the trace; polling continues until stop is set.
                e.printStackTrace();
            }
        }
    }

    class PhonePoolFileRunnable implements Runnable {

        private Map<String, Object> phonePoolTask;

        public PhonePoolFileRunnable(Map<String, Object> phonePoolTask) {
            this.phonePoolTask = phonePoolTask;
        }

        @Override
        public void run() {
            phonePoolFileSingleHandle(phonePoolTask);
        }
    }

    /**
     * 号码池分组文件事务
     */
    public void phonePoolFileSingleHandle(Map<String, Object> phonePoolTask) {
        String filepath = (String) phonePoolTask.get("filepath");
        File done_file = new File(filepath);
        // A missing file only logs a warning and writes no status, so the task keeps the status
        // phonePoolFileRun gave it.
        if (done_file.exists()) {
            // 已处理条数
            Integer parsernum = (Integer) phonePoolTask.get("parsernum");
            // 分组个数
            Integer groups = (Integer) phonePoolTask.get("groups");
            // 已存在的个数
            Integer count = phonePoolTask.get("existnum") == null ? 0 : (Integer) phonePoolTask.get("existnum");
            readPhonePoolTaskFile readPhonePoolTaskFile = new readPhonePoolTaskFile();
            List<String> datas = new ArrayList<>();
            try {
                // parsernum, which may be null, is passed to the reader with the path; the lines
                // come back trimmed.
                datas = readPhonePoolTaskFile.readTemplateFile(filepath, parsernum);
                // 总共处理条数
                int total = (parsernum == null ? 0 : parsernum) + datas.size();
                List<String> phones = datas.stream().filter(t -> StringUtils.isNotBlank(t)).filter(t -> t.matches(regex)).collect(Collectors.toList());
                // 已存在个数+(由于号码不合法而未处理的)
                count = count + datas.size() - phones.size();
                int groupCount = 1;
                logger.info("SmsPhonePoolTaskHandle|phonePoolFileSingleHandle|本次处理个数：" + phones.size());
                // 待分组的数量
                if (CollectionUtils.isNotEmpty(phones)) {
                    // 去除本次重复的
                    Set<String> phoneSet = new HashSet<>(phones);
                    // 已存在个数+(本次重复的)
                    count += (phones.size() - phoneSet.size());

                    phones.clear();
                    // The distinct set is copied into a list for chunking; HashSet order is not
                    // file order, so the groups below do not follow line order.
                    phones = new ArrayList<>(phoneSet);
                    phoneSet.clear();
                    // ListUtil picks the chunk size here, and each chunk below costs one pool
                    // lookup and one progress update.
                    List<List<String>> splitList = ListUtil.split(phones);
                    logger.info("SmsPhonePoolTaskHandle|phonePoolFileSingleHandle|本次处理号码分组：" + splitList.size());
                    // 号码过滤结果
                    List<String> existingPhoneList = new ArrayList<>(datas.size());
                    for (List<String> list : splitList) {
                        if (CollectionUtils.isEmpty(list)) {
                            continue;
                        }
                        // 获取已经存在的号码
                        List<String> poolSize = smsPhonePoolTaskDAO.getSmsPhonePoolSize(list);
                        // 已存在个数+(号码池中已存在的号码)
                        count = count + poolSize.size();
                        // 去除存在的号码
                        list.removeAll(poolSize);
                        // 待处理的(过滤后)
                        if (CollectionUtils.isNotEmpty(list)) {
                            existingPhoneList.addAll(list);
                        }
                        // parsernum grows only by numbers kept after filtering, while total counts
                        // every line read; both, with count, are written after each chunk so
                        // progress shows during the loop.
                        logger.info("SmsPhonePoolTaskHandle|phonePoolFileSingleHandle|本次处理号码数量：" + list.size() + ",处理完成的数量待分组的数量:" + existingPhoneList.size() + "，已处理条数：" + parsernum);
                        // 已处理数量
                        parsernum = (parsernum == null ? 0 : parsernum) + list.size();
                        // 状态变更
                        smsPhonePoolTaskDAO.updateSmsPhonePoolTaskStatus(null, (Integer) phonePoolTask.get("id"), count, total, parsernum, null);
                    }
                    logger.info("SmsPhonePoolTaskHandle|phonePoolFileSingleHandle|本次过滤处理完成号码数量：" + existingPhoneList.size() + ",分组个数：" + groups);
                    if (CollectionUtils.isNotEmpty(existingPhoneList)) {
                        // 分组
                        int groupSize = (existingPhoneList.size() + groups - 1) / groups;
                        // groupSize is the ceiling of numbers over groups: 10 numbers with groups
                        // 3 gives (10+2)/3 = 4, so the split yields 4, 4 and 2. A null or zero
                        // groups throws here; the catch below logs it and the final status update
                        // is skipped.
                        List<List<String>> groupSplit = ListUtil.split(existingPhoneList, groupSize);
                        for (List<String> group : groupSplit) {
                            logger.info("SmsPhonePoolTaskHandle|phonePoolFileSingleHandle|本次分组：{},处理号码数量：{}", groupCount, group.size());
                            // 插入号码池分组表(单个)，获取分组ID
                            Integer phonePoolGroupId = insertPhonePoolGroup(phonePoolTask, groupCount);
                            // A failed group insert ends the task without the final status update;
                            // groups and numbers already inserted remain.
                            if (phonePoolGroupId == -1) {
                                logger.error("SmsPhonePoolTaskHandle|phonePoolFileSingleHandle|号码池分组表分组插入数据库失败！", new Throwable("号码池分组表分组失败"));
                                return;
                            }
                            // 批量插入号码
                            insertPhonePool(phonePoolTask, phonePoolGroupId, group);
                            // groupCount starts at 1 and is part of each group name, which keeps
                            // names distinct within one task and day.
                            groupCount++;
                        }
                    }
                }
                // 更新状态
                smsPhonePoolTaskDAO.updateSmsPhonePoolTaskStatus(
                        INIT_2, (Integer) phonePoolTask.get("id"), count, total, parsernum,
                        Tools.date2Str(new Date())
                );
                // Only a run that reaches this point writes status 2 with the finish time; an
                // early return or an exception leaves the task unfinished.
                return;
            } catch (Exception e) {
                // Failures from reading, the DAO or grouping are only logged; counters written per
                // chunk remain.
                logger.error(e.getMessage(), e);
            }
        } else {
            logger.warn("report_file_done:no exists");
        }
    }

    /**
     * 插入号码
     */
    private void insertPhonePool(Map<String, Object> phonePoolTask, Integer phonePoolGroupId, List<String> list) {
        // One row per number, in the column order city, gid, phone, createtime, updatetime, which
        // matches the insert statement passed to batchInsert.
        List<List<Object>> phonePoolList = new ArrayList<>(list.size());
        for (String phone : list) {
            List<Object> phonePool = new ArrayList<>(8);
            // city
            phonePool.add(phonePoolTask.get("city"));
            // gid
            phonePool.add(phonePoolGroupId);
            // phone
            phonePool.add(phone);
            // createtime
            phonePool.add(Tools.date2Str(new Date()));
            // updatetime
            phonePool.add(Tools.date2Str(new Date()));

            phonePoolList.add(phonePool);
        }
        // 批量插入
        smsPhonePoolTaskDAO.batchInsert(phonePoolList,
                "insert into sms_phonepool (`city`,`gid`,`phone`,`createtime`,`updatetime`) value "
        );
    }

    /**
     * 插入号码池分组表，获取分组ID
     */
    private Integer insertPhonePoolGroup(Map<String, Object> phonePoolTask, int groupCount) {
        List<Object> phonePoolGroup = new ArrayList<>(9);
        // The name has the form remark-yyyyMMdd-taskId-groupCount, e.g. remark north, task 7,
        // group 3 gives north-<yyyyMMdd>-7-3, and it is the key used to read back the new group's
        // ID.
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append(phonePoolTask.get("remark")).append("-");
        nameBuilder.append(LocalDate.now().toString().replace("-", "")).append("-");
        nameBuilder.append(phonePoolTask.get("id")).append("-");
        nameBuilder.append(groupCount);
        // name 分组名称
        phonePoolGroup.add(nameBuilder.toString());
        // city 地市
        phonePoolGroup.add(phonePoolTask.get("city"));
        // data_type 分组类型
        phonePoolGroup.add(INIT_2);
        // taskid 任务id
        phonePoolGroup.add(phonePoolTask.get("id"));
        // isused 是否使用
        phonePoolGroup.add(INIT_2);
        // createtime 创建时间
        phonePoolGroup.add(Tools.date2Str(new Date()));
        //channel_id 通道类型
        phonePoolGroup.add(phonePoolTask.get("channel_id"));
        // 插入分组并返回ID
        smsPhonePoolTaskDAO.batchInsert(phonePoolGroup, "insert into sms_phonepool_group (`name`,`city`,`data_type`,`taskid`,`isused`,`createtime`, `channel_id`) value ");
        // The ID is looked up by name right after the insert, so this relies on the name being
        // unique; the caller treats -1 as a failed insert.
        Integer phonePoolGroupId = smsPhonePoolTaskDAO.getSmsPhonePoolGroupId(nameBuilder.toString());
        return phonePoolGroupId;
    }


    /**
     * 号码文件读取：逐行去除首尾空白，读取后不删除文件
     */
    class readPhonePoolTaskFile extends AbstractFileReadHandle<String> {
        @Override
        protected String parseLine(String line) {
            // Trimming lets numbers with leading or trailing spaces pass the digit-only filter;
            // spaces inside a number still fail it.
            return line.trim();
        }

        @Override
        protected Boolean deleteFile() {
            return Boolean.FALSE;
        }
    }

    /**
     * 并发控制
     */
    class SmsPhonePoolTaskSemaphore {

        /**
         * Holds as many permits as the slot limit given at construction.
         */
        private Semaphore semaphore;

        public SmsPhonePoolTaskSemaphore(int slotLimit) {
            semaphore = new Semaphore(slotLimit);
        }

        boolean taskIn() {
            // Non-blocking: returns false at once when no permit is free.
            return semaphore.tryAcquire();
        }

        void taskOut() {
            // Pairs with a successful taskIn; a release without one raises the permit count above
            // the limit.
            semaphore.release();
        }

        int availableSlots() {
            return semaphore.availablePermits();
        }
    }

}
