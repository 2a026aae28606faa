/*
 * Declares fetching the topic list, either cache-first or straight from the network.
 */
package co.velsatro.android.service;

import co.velsatro.android.model.TopicModel;

import java.util.List;

public interface TopicService {
	public List<TopicModel> queryTopics(boolean isLocal) ;

}
