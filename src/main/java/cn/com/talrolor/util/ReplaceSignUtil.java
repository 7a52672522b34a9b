/*
 * Finds a 【…】 signature in SMS text: the first bracketed group when the text starts with 【, or the
 * last one when it ends with 】. It can then report, return or strip that signature. getSignList
 * does the matching, and the other methods build on getContainsSign.
 */
package cn.com.talrolor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ReplaceSignUtil {

    /**
     * group() includes both brackets, so signatures come back as 【name】; the body cannot contain
     * 】.
     */
    public static Pattern regex1 = Pattern.compile("【([^】]*)】");

    public static void main(String[] args) {
        String content = "【示例|测试】尊敬的用户，您的验证码是6707，30分钟内有效。为保障账户安全，请勿泄露。";
        
        String content1 = "【招标文件评审流程（招标管理模块）>>20230101DEMO0001】，等待您的办理。请登录EPM系统 处理.【示例|单位】";
        String sign = getContainsSign(content).replace("【","").replace("】","");
        System.out.println(sign);
        System.out.println(getContainsSign(content1).replace("【","").replace("】",""));
    }

    /**
     * 短信内容包含签名
     * 
     * @param content
     *            原短信
     * @return
     */
    public static boolean containsSign(String content) {
        boolean flag = false;
        String signName = getContainsSign(content);
        if (StringUtils.isNotBlank(signName)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 获取正则提取的签名【】：以【开头取第一个，以】结尾取最后一个
     * @param content
     * @return
     */
    public static List<String> getSignList(String content) {
        List<String> sign = new ArrayList<>(16);
        Matcher m1 = regex1.matcher(content);
        // A text that starts with 【 but has no closing 】 gives an empty list, because the else-if
        // skips the end check; null content throws at matcher.
        if (content.startsWith("【")) {
            if (m1.find()) {
            	sign.add(m1.group());
                return sign;
            }       	
        } else if (content.endsWith("】")) {
            String single = "";
            while (m1.find()) {
            	single = m1.group();
            }
            if (StringUtils.isNotBlank(single)) {
            	sign.add(single);
            	return sign;
            }
        } 
        return sign;
    }

    /**
     * 获取短信内容拥有的签名，多个时取不为空的最短签名
     * @param content
     * @return
     */
    public static String getContainsSign(String content){
        String signName = "";
        List<String> signList = getSignList(content);
        if (signList != null && signList.size() > 1){
            signName = StringUtils.isNotBlank(signList.get(0)) ? signList.get(0) : "";
            for(String sign : signList){
                if(sign.length() != 2 && StringUtils.isNotBlank(sign) && sign.length() < signName.length()){
                    signName = sign;
                }
            }
            return signName;
        }else if(signList != null && signList.size() > 0){
            // A single signature is returned with its brackets; an empty list gives an empty
            // string.
            signName = signList.get(0);
            return signName;
        }
        return signName;
    }

    /**
     * 短信移除签名
     *
     * @param content
     *            原短信
     * @return
     */
    public static String getRemoveSignContent(String content) {
        String signName = getContainsSign(content);
        if (StringUtils.isBlank(signName)) {
            return content;
        }
        // Pattern.quote makes 【, 】 and | literal; replaceFirst drops the first occurrence of the
        // signature text, which for a trailing signature that also appears earlier is the earlier
        // one.
        return content.replaceFirst(Pattern.quote(signName), "");
    }
}
