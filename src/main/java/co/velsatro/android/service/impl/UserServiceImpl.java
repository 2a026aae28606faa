/*
 * Handles user identity on top of the shared user preferences. Registration, either by name or by
 * a platform profile JSON, stores the user id taken from the server reply. A Weibo profile JSON
 * can be parsed and cached, and the current user and login state are rebuilt from whatever is
 * stored.
 */
package co.velsatro.android.service.impl;

import android.content.Context;
import android.text.TextUtils;

import co.velsatro.android.db.UserSharePrefUtil;
import co.velsatro.android.model.UserModel;
import co.velsatro.android.restful.api.UserRestfulApiRequester;
import co.velsatro.android.service.UserService;
import co.velsatro.android.service.impl.adapter.UserModelJsonAdapter;

public class UserServiceImpl implements UserService {
	private Context context;

	public UserServiceImpl(Context context) {
		this.context = context;
	}

	/**
	 * 注册用户
	 */
	@Override
	public UserModel regUser(String name) {
		// The name is saved exactly as the caller gave it, alongside the id parsed from the server
		// reply.
		String json = UserRestfulApiRequester.regUser(name, context);
		UserModel userModel = UserModelJsonAdapter
				.convertRegUserJson(json, name);

		UserSharePrefUtil.getInstance(context)
				.setUserId(userModel.getUserId());
		UserSharePrefUtil.getInstance(context).setUserName(name);

		return userModel;
	}

	@Override
	public UserModel getCurrentUser() {
		// Built from the stored id and the Weibo nickname, not from the registered user name.
		// Returns null unless the nickname is non-empty and the id is non-zero.
		int userId = UserSharePrefUtil.getInstance(context).getUserId();
		String userName = UserSharePrefUtil.getInstance(context)
				.getWeiboNick();
		if (userName != null && !userName.equals("") && userId != 0) {
			return new UserModel(userId, userName);
		}
		return null;
	}

	@Override
	public void regUserByPlatm(final String userJson) {
		// The id is stored only when the reply parses to a user; otherwise the previously stored
		// id stays in place.
		String json = UserRestfulApiRequester.regUserByPlatm(context, userJson);
		UserModel um=UserModelJsonAdapter.convertRegUserJson(json);
		if(um!=null){
			UserSharePrefUtil.getInstance(context).setUserId(um.getUserId());	
		}
		
	}

	@Override
	public UserModel getUserModel(String userJson) {
		// Parses without any network call. The Weibo image, nickname and id are saved only when
		// the parsed Weibo id is non-empty, but the model is returned either way.
		UserModel userModel = UserModelJsonAdapter
				.convertWeiboUserJson(userJson);
		if (userModel != null && !TextUtils.isEmpty(userModel.getWeiboId())) {
			UserSharePrefUtil.getInstance(context).setWeibo(
					userModel.getWeiboImg(), userModel.getWeiboNick(),
					userModel.getWeiboId());
		}
		return userModel;
	}

	@Override
	public boolean isLogin() {
		// Logged in means a stored user id greater than zero; no server check is made.
		int userId =  UserSharePrefUtil.getInstance(context).getUserId();
		return userId>0;
	}
}
