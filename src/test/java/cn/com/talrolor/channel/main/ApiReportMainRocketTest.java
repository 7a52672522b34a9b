package cn.com.talrolor.channel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.talrolor.TestSupport;
import cn.com.talrolor.channel.consumer.RocketMode;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;

/**
 * ApiReportMain started in rocket mode (needs .ci/rocketmq): its MsgConsumer for the api_arrive topic of
 * mq_topics turns a report from the broker into the customer's HTTP report document (Mongo api_sms_arrive),
 * its DESC mapped through the report return-code table.
 */
public class ApiReportMainRocketTest {

	@Test
	public void apiArriveReportOnBrokerBecomesCustomerReportDocument() throws Exception {
		String taskId = TestSupport.taskId();
		String mdn = "1350" + ThreadLocalRandom.current().nextInt(1000000, 9999999);
		String report = "SPID=8802\tTASKID=" + taskId + "\tMDN=" + mdn + "\tNUM=0\tMESSAGEID=a" + taskId
				+ "\tCHANNELID=78\tRESULT=1\tDESC=EXPIRED\tSENDTIME=1735704000000\tARRIVE_TIME=20250101121500"
				+ "\tSIZES=1\tSOURCE=api\tCALLMDN=10690002\tSN=sn" + taskId + "\tUID=0";

		File codes = new File(SystemMessage.getString("sync_file_path"), "report_return_code/report");
		codes.getParentFile().mkdirs();
		byte[] old = TestSupport.read(codes);
		Files.write(codes.toPath(), "EXPIRED;MK:0808;8802\n".getBytes(StandardCharsets.UTF_8));
		// The start leaves its handlers and consumer running until this JVM ends, as the program does.
		try {
			RocketMode.call("cn.com.talrolor.channel.main.ApiReportMain", "main", (Object) new String[0]);
		} finally {
			TestSupport.restore(codes, old);
		}
		Object producer = RocketMode.call("cn.com.talrolor.channel.parser.handler.SendToMQHandler", "getInstance");
		assertEquals(Boolean.TRUE, RocketMode.call(producer, "send2", report, "api_arrive", "report"));

		DBObject query = new BasicDBObject("TASKID", taskId);
		try {
			assertTrue(TestSupport.await(() -> MongoDBManager.getInstance().findOne("api_sms_arrive", query) != null, 60000));
			DBObject doc = MongoDBManager.getInstance().findOne("api_sms_arrive", query);
			assertNotNull(doc);
			assertEquals("8802", doc.get("SPID"));
			assertEquals(mdn, doc.get("MDN"));
			assertEquals("10690002", doc.get("CALLMDN"));
			assertEquals("MK:0808", doc.get("DESC"));
			assertEquals("1", doc.get("RESULT"));
			assertEquals("sn" + taskId, doc.get("SN"));
			assertEquals("20250101121500", doc.get("ARRIVE_TIME"));
		} finally {
			MongoDBManager.getInstance().delete("api_sms_arrive", query);
		}
	}
}
