/*
 * Keeps the catalog of call-screen themes in ThemeDao and tracks which one is selected. After init
 * supplies the context, a handler, the list string from UiConfigManager and the stored version,
 * prepareThemes seeds the store once from the bundled theme_list.dat on a worker thread and
 * records that list's MD5. It then, on the handler thread, notifies the update listener and
 * re-parses the UiConfigManager string. checkForUpdates later re-parses that string only when its
 * MD5 differs from the saved one, and both parse paths replace the stored themes and then
 * re-insert the built-in default theme. Selection changes go through setCurrentTheme, which
 * updates the cached list, fires the change listener and persists the choice.
 */
package com.lorleria.phone.callui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lorleria.phone.util.AppUtils;
import com.lorleria.phone.util.CipherUtils;
import com.lorleria.phone.util.Logger;
import com.lorleria.phone.model2.ThemeInfo;
import com.lorleria.phone.store.ThemeDao;

public class ThemeManager {
	 private static ThemeManager instance; 
	 private Context context;	
	   /**
	    * Last list handed out by loadThemes, getFunnyThemes or getLovelyThemes; setCurrentTheme
	    * sets selection flags on these same objects.
	    */
	   private List<ThemeInfo> themes = new ArrayList(); 
	  private ThemeInfo currentTheme; 
	  private String themeSource; 
	  /**
	   * Worker threads for seeding and for re-parsing; each sets its own field back to null when
	   * it finishes, and while one is alive another of that kind is not started.
	   */
	  private Thread loadThread = null; 
	  private Thread remoteThread = null; 
	   /**
	    * Created in init on the calling thread, so the listener callbacks that the workers post
	    * run on that thread.
	    */
	   private Handler handler = null; 
	   private ThemeUpdateListener updateListener; 
	   /**
	    * Highest theme_ver seen so far, persisted under pref_theme_ver; it is -1 when nothing has
	    * been stored.
	    */
	   private int themeVersion; 
	   private ThemeChangeListener changeListener; 
	   private Map<String, String> headers; 
	   
	    public static ThemeManager getInstance() {
	    synchronized (ThemeManager.class) {
	      if (instance == null) {
	        createInstance();
	      }
	    }
	    return instance;
	  }

	  private static void createInstance() {
	    synchronized (ThemeManager.class) {
	      if (instance == null) {
	        instance = new ThemeManager();
	      }
	    }
	  }
	  
	  /**
	   * Must run before any method that uses the context or the handler; new Handler() binds to
	   * the calling thread's Looper, so that thread must have one, as the main thread does.
	   */
	  public void init(Context context)
		  {
		    this.context = context.getApplicationContext();
		    this.handler = new Handler();
		    this.themeSource = UiConfigManager.getInstance(this.context).getThemeList();
		    this.themeVersion = AppUtils.getInt(this.context, "pref_theme_ver", -1);
		  }
	  
	  
	  /**
	   * Always rereads the selection from ThemeDao and discards any value held in memory, then
	   * falls back to the stored default theme; the result can still be null if the default has
	   * not been stored yet.
	   */
	  public ThemeInfo getCurrentTheme()
	  {
	   refreshCurrentTheme();

	    if (this.currentTheme == null) {
	      this.currentTheme = getDefaultTheme();
	    }
	    return this.currentTheme;
	  }

	  private synchronized void refreshCurrentTheme() {
	    this.currentTheme = ThemeDao.getInstance().getSelectedTheme();
	  }

	  public boolean isThemeDownloaded(ThemeInfo theme) {
	    return !TextUtils.isEmpty(theme.getFilePath()) && new File(theme.getFilePath()).exists();
	  }

	  /**
	   * Builds the built-in theme from the copied asset files; its id is the MD5 of the asset URL,
	   * the same key getDefaultTheme looks up, so the inserted record and the lookup agree. The
	   * like count is random, from 0 to 99999.
	   */
	  private ThemeInfo createDefaultTheme(boolean selected)
	  {
	    Random random = new Random(System.currentTimeMillis());
	    ThemeInfo theme = new ThemeInfo();
	    theme.setType("video");
	    theme.setName("default");
	    theme.setLikeCount(random.nextInt(100000));
	    theme.setCoverUrl("file://" + getDefaultImagePath());
	    theme.setFilePath(getDefaultVideoPath());
	    theme.setUrl("file:///android_assets/" + "default_theme.mp4");
	    theme.setId(AppUtils.md5("file:///android_assets/" + "default_theme.mp4"));
	    theme.setSelected(selected);
	    theme.setBanner(true);
	    return theme;
	  }
	  
	  public void setCurrentTheme(ThemeInfo newTheme)
	  {
	    if ((newTheme == null) || (newTheme.getId() == null)) {
	      return;
	    }
	    newTheme.setSelected(true);

	    // oldTheme is the selection read back from ThemeDao before anything here changes.
	    this.currentTheme = getCurrentTheme();
	    ThemeInfo oldTheme = this.currentTheme;
	    this.currentTheme = null;
	    if (this.themes != null) {
	      // Flags the cached entries whose id matches and clears the rest; the matching cached
	      // object, not newTheme, becomes current, so callers holding the list see the same
	      // instance.
	      for (ThemeInfo theme : this.themes) {
	        if ((theme == null) || 
	          (!TextUtils.equals(theme.getId(), newTheme.getId())))
	        {
	          theme.setSelected(false);
	        }
	        else {
	          theme.setSelected(true);
	          this.currentTheme = theme;
	        }
	      }
	    }
	    // Falls back to newTheme when it is not in the cached list, for example before loadThemes
	    // has run.
	    if (this.currentTheme == null) {
	      this.currentTheme = newTheme;
	    }
	    // The listener runs before selectTheme persists the id, so a getCurrentTheme call inside
	    // it still reads the previous selection from ThemeDao.
	    if ((this.currentTheme != null) && (this.changeListener != null)) {
	      this.changeListener.onThemeChanged(oldTheme, this.currentTheme);
	    }
	    ThemeDao.getInstance().selectTheme(newTheme.getId());
	  }

	  /**
	   * Moves the stored default theme to the front: it is removed from wherever it sits, by
	   * ThemeInfo equality, and inserted at index 0.
	   */
	  public synchronized List<ThemeInfo> loadThemes() {
	    this.themes = ThemeDao.getInstance().getAllThemes();
	    ThemeInfo defaultTheme = getDefaultTheme();
	    if (defaultTheme != null) {
	      this.themes.remove(defaultTheme);
	      this.themes.add(0, defaultTheme);
	    }
	    return this.themes;
	  }

	  private ThemeInfo getDefaultTheme() {
	    return ThemeDao.getInstance().getThemeById(AppUtils.md5("file:///android_assets/" + "default_theme.mp4"));
	  }

	  private String getDefaultImagePath() {
	    return new File(AppUtils.getThemeDir(this.context), "default_theme.png").getAbsolutePath();
	  }

	  private String getDefaultVideoPath() {
	    return new File(AppUtils.getThemeDir(this.context), "default_theme.mp4").getAbsolutePath();
	  }

	  /**
	   * Seeds only while no list MD5 has been saved, and only when no seeding thread is already
	   * running.
	   */
	  public void prepareThemes()
	  {
	    String oldMd5 = AppUtils.getThemeListMd5(this.context);
	    if (!TextUtils.isEmpty(oldMd5)) {
	      return;
	    }
	    if ((this.loadThread != null) && (this.loadThread.isAlive())) {
	      return;
	    }
	    this.loadThread = new Thread()
	    {
	      @Override
	      public void run() {
	        // Copies the default cover and video first, so the default theme's file paths exist
	        // when ensureDefaultTheme inserts it.
	        AppUtils.copyAsset(ThemeManager.this.context, "default_theme.png", ThemeManager.this.getDefaultImagePath());
	        AppUtils.copyAsset(ThemeManager.this.context, "default_theme.mp4", ThemeManager.this.getDefaultVideoPath());
	        String themeList = ThemeManager.this.readAssetThemeList();
	        List themes = ThemeManager.this.parseThemes(themeList);
	        // Saving the MD5 makes later prepareThemes calls return early and gives
	        // checkThemeVersion its baseline.
	        String hash = AppUtils.md5(themeList);
	        AppUtils.saveThemeListMd5(ThemeManager.this.context, hash);
	        ThemeDao.getInstance().replaceAllThemes(themes);
	        ThemeManager.this.ensureDefaultTheme();
	        ThemeManager.this.loadThread = null;
	        // The follow-up re-parse of the UiConfigManager string starts only when an update
	        // listener is set.
	        if (ThemeManager.this.handler != null)
	          ThemeManager.this.handler.post(new Runnable()
	          {
	            @Override
	            public void run() {
	              if (ThemeManager.this.updateListener != null) {
	                ThemeManager.this.updateListener.onThemesUpdated();
	                ThemeManager.this.fetchRemoteThemes();
	              }
	            }
	          });
	      }
	    };
	    this.loadThread.start();
	  }

	  // Returns JSON as is; anything else is treated as encrypted data.
	  private String decodeThemeData(String themeData) {
	    // A parse failure here is only logged before the next form is tried; parseThemes then
	    // requires an object, so array input fails there and yields null.
	    JSONArray array = null;
	    JSONObject object = null;
	    try {
	      object = new JSONObject(themeData);
	    } catch (Exception e) {
	      Logger.warn("colorcall", "error : not a json object");
	    }
	    if (object != null) {
	      return object.toString();
	    }
	    try {
	      array = new JSONArray(themeData);
	    } catch (Exception e) {
	      Logger.warn("colorcall", "error : not a json array");
	    }
	    if (array != null) {
	      return array.toString();
	    }
	    return CipherUtils.decrypt("123456789", themeData);
	  }

	  private void fetchRemoteThemes()
	  {
	    Logger.debug("colorcall", "");
	    // Starts a re-parse only when no earlier one is still running; otherwise the call does
	    // nothing.
	    if ((this.remoteThread == null) || (!this.remoteThread.isAlive())) {
	      this.remoteThread = new Thread()
	      {
	        @Override
	        public void run() {
	          // parseThemes returns null on any parse error, and that null is passed on as is to
	          // replaceAllThemes.
	          List themes = ThemeManager.this.parseThemes(ThemeManager.this.themeSource);
	          ThemeDao.getInstance().replaceAllThemes(themes);
	          ThemeManager.this.remoteThread = null;
	          ThemeManager.this.ensureDefaultTheme();
	          if (ThemeManager.this.handler != null)
	            ThemeManager.this.handler.post(new Runnable()
	            {
	              @Override
	              public void run() {
	                if (ThemeManager.this.updateListener != null)
	                  ThemeManager.this.updateListener.onThemesUpdated();
	              }
	            });
	        }
	      };
	      this.remoteThread.start();
	    }
	  }

	  public void checkForUpdates()
	  {
	    checkThemeVersion();
	  }

	  private void ensureDefaultTheme() {
	    if (ThemeDao.getInstance().getSelectedTheme() == null)
	      ThemeDao.getInstance().insertTheme(createDefaultTheme(true));
	    else
	      ThemeDao.getInstance().insertTheme(createDefaultTheme(false));
	  }

	  private void checkThemeVersion()
	  {
	    // Refreshes the cached selection from ThemeDao; the returned value is not used.
	    getCurrentTheme();
	    // The saved MD5 must be read before computeHash, which overwrites it with the new value;
	    // reversing the order would always compare equal. An empty saved MD5, meaning seeding has
	    // not finished, skips the re-parse and leaves the work to prepareThemes.
	    String oldMd5 = AppUtils.getThemeListMd5(this.context);
	    if (TextUtils.isEmpty(this.themeSource)) {
	      return;
	    }
	    String newMd5 = computeHash(this.themeSource);
	    Logger.debug("colorcall", "oldMd5:" + oldMd5 + ", newMd5:" + newMd5);
	    if ((!TextUtils.isEmpty(oldMd5)) && (!TextUtils.equals(oldMd5, newMd5))) {
	      fetchRemoteThemes();
	    }
	  }

	  /**
	   * Reads an object with optional base_url, cover_sub_url, lock_sub_url, theme_sub_url and
	   * theme_ver keys plus a theme_list array. URLs come from two template passes: a base_url of
	   * host/#SUB#/#NAME# with a cover_sub_url of c gives host/c/#NAME#, and an item's cover_n of
	   * a.jpg then gives host/c/a.jpg. Any exception, including one from a missing theme_list,
	   * returns null, and so does an empty list.
	   */
	  private List<ThemeInfo> parseThemes(String themeList) {
	    try {
	      themeList = decodeThemeData(themeList);
	      JSONObject object = new JSONObject(themeList);
	      String baseUrl = null;

	      if (object.has("base_url")) {
	        baseUrl = object.getString("base_url");
	      }
	      String coverSrcUrl = null;

	      if((object.has("cover_sub_url")) && (!TextUtils.isEmpty(baseUrl)))
	          coverSrcUrl = baseUrl.replace("#SUB#", object.getString("cover_sub_url"));
	      String thumbSrcUrl = null;

	      if ((object.has("lock_sub_url")) && (!TextUtils.isEmpty(baseUrl)))
	        thumbSrcUrl = baseUrl.replace("#SUB#", object.getString("lock_sub_url"));
	      String themeSrcUrl = null;

	      if ((object.has("theme_sub_url")) && (!TextUtils.isEmpty(baseUrl)))
	        themeSrcUrl = baseUrl.replace("#SUB#", object.getString("theme_sub_url"));

	      JSONArray themes = null;
	      if (object.has("theme_list")) {
	        themes = object.getJSONArray("theme_list");
	      }

	      int themeCount = themes.length();
	      if (themeCount <= 0) {
	        return null;
	      }
	      // theme_ver only moves upward: a ver of 5 with 3 stored saves 5, and a later ver of 2
	      // leaves 5.
	      if (object.has("theme_ver")) {
	        int ver = object.getInt("theme_ver");
	        if (ver > this.themeVersion) {
	          this.themeVersion = ver;
	          AppUtils.putInt(this.context, "pref_theme_ver", this.themeVersion);
	        }
	      }
	      List list = new ArrayList();
	      for (int i = 0; i < themeCount; i++) {
	        JSONObject item = themes.getJSONObject(i);
	        ThemeInfo theme = new ThemeInfo();
	        if (item.has("name")) {
	          theme.setName(item.getString("name"));
	        }
	        if (item.has("type")) {
	          theme.setType(item.getString("type"));
	        }
	        // The like count is read from the link_count key.
	        if (item.has("link_count")) {
	          theme.setLikeCount(item.getInt("link_count"));
	        }
	        if ((item.has("cover_n")) && (!TextUtils.isEmpty(coverSrcUrl))) {
	          theme.setCoverUrl(coverSrcUrl.replace("#NAME#", item.getString("cover_n")));
	        }
	        if ((item.has("theme_n")) && (!TextUtils.isEmpty(themeSrcUrl))) {
	          theme.setUrl(themeSrcUrl.replace("#NAME#", item.getString("theme_n")));
	        }
	        if ((item.has("lock_n")) && (!TextUtils.isEmpty(thumbSrcUrl))) {
	          theme.setThumbUrl(thumbSrcUrl.replace("#NAME#", item.getString("lock_n")));
	        }
	        if (item.has("accept_url")) {
	          theme.setAcceptUrl(item.getString("accept_url"));
	        }
	        if (item.has("reject_url")) {
	          theme.setRejectUrl(item.getString("reject_url"));
	        }
	        if (item.has("new_flag")) {
	          theme.setNewFlag(item.getInt("new_flag") == 1);
	        }
	        if (item.has("is_hot")) {
	          theme.setHot(item.getInt("is_hot") == 1);
	        }
	        if (item.has("category")) {
	          theme.setCategory(item.getString("category"));
	        }
	        if (item.has("is_locked")) {
	          theme.setLocked(item.getInt("is_locked") == 1);
	        }
	        if (item.has("is_banner")) {
	          theme.setBanner(item.getInt("is_banner") == 1);
	        }
	        if (item.has("banner_url")) {
	          theme.setBannerUrl(item.getString("banner_url"));
	        }
	        // Id and file path both derive from the name, so two items with the same name share
	        // one id and one file.
	        if (!TextUtils.isEmpty(theme.getName())) {
	          theme.setId(AppUtils.md5(theme.getName()));
	          theme.setFilePath(AppUtils.getThemeFilePath(this.context, theme.getName()));
	        }
	        // Items missing an id, name, type, cover URL, theme URL or file path are dropped; the
	        // lock thumb, accept, reject and banner fields are optional.
	        if (isValidTheme(theme)) {
	          list.add(theme);
	        }
	      }
	      return list;
	    } catch (Exception e) {
	      Logger.debug("colorcall", "error : " + e);
	    }
	    return null;
	  }

	  /**
	   * Stores the new hash as the saved list MD5 as well as returning it.
	   */
	  private String computeHash(String data) {
	    String md5 = AppUtils.md5(data);
	    AppUtils.saveThemeListMd5(this.context, md5);
	    return md5;
	  }

	  private boolean isValidTheme(ThemeInfo theme) {
	    if (theme == null) {
	      return false;
	    }
	    return (!TextUtils.isEmpty(theme.getId())) && (!TextUtils.isEmpty(theme.getName())) && (!TextUtils.isEmpty(theme.getType())) && (!TextUtils.isEmpty(theme.getCoverUrl())) && (!TextUtils.isEmpty(theme.getUrl())) && (!TextUtils.isEmpty(theme.getFilePath()));
	  }

	  /**
	   * Reads the bundled list in 1024-byte chunks; any I/O error returns null.
	   */
	  private String readAssetThemeList() {
	    try {
	      StringBuilder builder = new StringBuilder();
	      InputStream input = this.context.getAssets().open("theme_list.dat");
	      byte[] buffer = new byte[1024];
	      int count = 0;
	      while ((count = input.read(buffer)) > 0) {
	        builder.append(new String(buffer, 0, count));
	      }
	      input.close();
	      return builder.toString();
	    } catch (Exception e) {
	      Logger.debug("colorcall", "error : " + e);
	    }
	    return null;
	  }

	  public void setUpdateListener(ThemeUpdateListener updateListener) {
	    this.updateListener = updateListener;
	  }

	  /**
	   * Replaces the cached list, so a later setCurrentTheme flags only themes in this subset;
	   * getLovelyThemes does the same.
	   */
	  public List<ThemeInfo> getFunnyThemes() {
	    this.themes = ThemeDao.getInstance().getFunnyThemes();
	    return this.themes;
	  }

	  public List<ThemeInfo> getLovelyThemes() {
	    this.themes = ThemeDao.getInstance().getLovelyThemes();
	    return this.themes;
	  }

	  public void setChangeListener(ThemeChangeListener changeListener) {
	    this.changeListener = changeListener;
	  }

	  /**
	   * A null or empty id returns null without querying ThemeDao.
	   */
	  public synchronized ThemeInfo findThemeById(String id) {
	    if (!TextUtils.isEmpty(id)) {
	      return ThemeDao.getInstance().getThemeById(id);
	    }
	    return null;
	  }

	  /**
	   * Built lazily on the first call; the same mutable map instance is returned on every call.
	   */
	  public Map<String, String> getHeaders() {
	    if (this.headers == null) {
	      this.headers = new HashMap();
	      this.headers.put("Referer", "http://themes.example");
	    }
	    return this.headers;
	  }

	  /**
	   * Receives the selection read before the change and the new current theme, called on the
	   * thread that calls setCurrentTheme.
	   */
	  public static abstract interface ThemeChangeListener
	  {
	    public abstract void onThemeChanged(ThemeInfo oldTheme, ThemeInfo newTheme);
	  }

	  /**
	   * Called on the handler's thread after a seeding or a re-parse finishes.
	   */
	  public static abstract interface ThemeUpdateListener
	  {
	    public abstract void onThemesUpdated();
	  }
}
