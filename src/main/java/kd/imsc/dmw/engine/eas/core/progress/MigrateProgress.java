/*
 * Tracks a scheduled task's progress and writes it to the task store through the ExecutorService
 * task DAO. Callers report progress, a description and custom key/value data. notice folds this
 * object's own progress and that of any added sub-progress objects into a weighted allProgress.
 * commit then writes allProgress, the description and the merged custom data for taskId. custData
 * is one shared map that only grows, so later keys overwrite earlier ones, and nothing is written
 * while taskId is blank.
 */
package kd.imsc.dmw.engine.eas.core.progress;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;

public class MigrateProgress extends Progress {
	private static final int PROGRESS_100 = 100;
	/** 任务唯一标识 */
	private final String taskId;
	/** 进度描述 */
	private String desc;
	/** 自定义数据(是公共的，后加子任务，会覆盖父任务的内容) */
	private Map<String, Object> custData = new HashMap<>(8);
	/** 包含的子任务进度，一般是在计算公共子节点播放的进度进行该参数设置 */
	private final List<Progress> subProgress = new ArrayList<>(8);
	
	/**
	 * Weighted progress across this object and its sub-progress objects, recomputed only by
	 * notice; commit writes this value, so it can lag behind the raw progress between calls.
	 */
	private int allProgress;

	public MigrateProgress(String taskId, int weight) {
		super(weight);
		this.taskId = taskId;
	}

	/**
	 * Sub-progress objects added here are read on every notice; their weights enlarge the divisor,
	 * so adding one lowers this object's share of allProgress.
	 */
	public void addSubProgress(Progress e) {
		this.subProgress.add(e);
	}

	/**
	 * 反馈当前任务进度
	 * 
	 * @param progres
	 */
	@Override
	public void update(int progres) {
		super.update(progres);
		// 默认进行提交
		this.notice();
	}

	@Override
	public void complete() {
		super.complete();
	}

	/**
	 * 反馈当前任务进度
	 * 
	 * @param progres
	 * @param desc
	 * @param data 传递数据(由于某些类型数据传递会存在大小问题，所以在进行传递的时候请谨慎使用）
	 */
	public void feedbackProgress(int progres, String desc, Map<String, Object> data) {
		// notice recomputes allProgress from the value set here and commits it.
		this.setProgres(progres);
		this.desc = desc;
		if(data != null) {
			this.custData.putAll(data); // 直接变更、也不创建新的
		}
		// 默认进行提交
		this.notice();
	}

	/**
	 * 反馈当前任务进度描述
	 * 
	 * @param desc
	 */
	public void feedbackProgress(String desc) {
		// Commits without calling notice, so the stored progress is whatever allProgress was last
		// computed.
		this.desc = desc;
		this.commit();
	}

	/**
	 * 反馈当前任务进度
	 * 
	 * @param progress
	 * @param desc
	 */
	public void feedbackProgress(int progress, String desc) {
		this.setProgres(progress);
		this.desc = desc;
		this.notice();
	}

	/**
	 * 反馈当前自定义参数
	 * 
	 * @param data
	 *            自定义参数 补充到此数据中
	 */
	public void feedbackCustData(Map<String, Object> data) {
		if(data != null) {
			this.custData.putAll(data);
			this.commit();
		}
	}
	
	/**
	 * 从外部传递进来的任务,这里和feedbackCustData区别点就是这里只进行保存
	 * @param data
	 */
	public void saveCustData(Map<String, Object> data) {
		if(data != null) {
			this.custData.putAll(data);
			// Writes only the custom data; the stored progress and description are left as they
			// were.
			this.commitCustom();
		}
	}
	

	/**
	 * 反馈当前自定义参数
	 * 
	 * @param key 自定义参数键
	 * @param value 自定义参数值
	 */
	public void feedbackCustData(String key, Object value) {
		Map<String, Object> map = new HashMap<>(4);
		map.put(key, value);
		this.feedbackCustData(map);
	}

	/**
	 * 进度表达的时候并不会删除自定义参数
	 * 
	 * @param failMessage
	 */
	public void fail(String failMessage) {
		// A blank message records nothing; otherwise the fail flag and message stay in custData
		// and are written again by every later commit.
		if (StringUtils.isBlank(failMessage)) {
			return;
		}
		if (custData == null) {
			custData = new HashMap<>(2);
		}
		// 设置自定义参数
		custData.put("fail", Boolean.TRUE);
		custData.put("failmessage", failMessage);
		this.commit();
	}

	public void commit() {
		if (StringUtils.isNotBlank(this.getTaskId())) {
			TaskInfo taskInfo = ExecutorService.getInstance().getObjectFactory().getTaskDao().get(this.taskId);
			String data = taskInfo.getData();
			Map<String, Object> map = new HashMap<>(8);
			if (StringUtils.isNotEmpty(data)) {
				// Stored task data is parsed as a JSON object and custData is laid over it, so
				// local keys replace stored keys of the same name while other stored keys are
				// kept.
				map = JSONObject.parseObject(data, Map.class);
			}
			map.putAll(custData);
			// 同时更新进度和自定义数据
			ExecutorService.getInstance().getObjectFactory().getTaskDao()
					.updateProgress(taskId, allProgress, desc, map);
			ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, map);
		}
	}

	public void commitCustom() {
		if (StringUtils.isNotBlank(this.getTaskId())) {
			TaskInfo taskInfo = ExecutorService.getInstance().getObjectFactory().getTaskDao().get(this.taskId);
			String data = taskInfo.getData();
			Map<String, Object> map = new HashMap<>(8);
			if (StringUtils.isNotEmpty(data)) {
				map = JSONObject.parseObject(data, Map.class);
			}
			map.putAll(custData);
			ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, map);
		}
	}
	
	@Override
	public void notice() {
		super.notice();
		// 做个级联数据上报
		int weightSum = this.subProgress.stream().mapToInt(Progress::getWeight).sum() + this.getWeight();
		int newProgress = this.getProgres() * getWeight() / weightSum;
		for (Progress subp : this.subProgress) {
			// 动态计算权重
			int p = subp.getProgres() * subp.getWeight() / weightSum;
			newProgress += p;
		}
		this.allProgress = newProgress;
		this.commit();
	}

	/**
	 * Not a plain getter: it recomputes allProgress and commits to the task store before
	 * returning.
	 */
	public int getAllProgres() {
		this.notice();
		return this.allProgress;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getDesc() {
		return desc;
	}

	public Map<String, Object> getCustData() {
		return custData;
	}
}
