/*
 * Plain data holder for one topic; every field keeps its default (0, null or false) until set.
 * Unlike the sound models it is not Serializable, and topicId is a long while CategoryModel's cid
 * is an int.
 */
package co.velsatro.android.model;

/**
 * A topic of the topic list: id, name, description and two cover images.
 */
public class TopicModel {
	private long topicId;
	private String topicName;
	private String topicDesc;
	private String topicImage1;
	private String topicImage2;
	private boolean hasNextPage;

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getTopicDesc() {
		return topicDesc;
	}

	public void setTopicDesc(String topicDesc) {
		this.topicDesc = topicDesc;
	}

	public String getTopicImage1() {
		return topicImage1;
	}

	public void setTopicImage1(String topicImage1) {
		this.topicImage1 = topicImage1;
	}

	public String getTopicImage2() {
		return topicImage2;
	}

	public void setTopicImage2(String topicImage2) {
		this.topicImage2 = topicImage2;
	}

	public void setHasNextPage(boolean hasNextPage) {
		this.hasNextPage = hasNextPage;
	}
}
