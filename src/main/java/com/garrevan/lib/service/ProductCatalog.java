/*
 * Keeps the product catalog for one catalog id as two TreeNode trees built from a JSON file
 * extracted from that id's zip into the products folder. loadCatalog clears both trees, then fills
 * one with every entry and the other with only the entries whose publishFlag is nonzero. Lookups
 * read the full tree: getModel and getModelById load it when it is empty, while findModel requests
 * the zip through RequestSender instead. unzipIfNeeded extracts only when isZipUpToDate finds the
 * files out of step with the zip, and getInstance returns one shared object holding the trees and
 * the id.
 */
package com.garrevan.lib.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.lib.device.TreeNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog {
	private static final String TAG = "e";

	/**
	 * Names both the zip (id + ".zip") and the extracted JSON (id + ".json"); loadCatalog replaces
	 * a null value with Constant.CURRENT_CATALOG_ID.
	 */
	public String catalogId;
	private String catalogJson;
	private TreeNode fullModels = new TreeNode();
	/**
	 * Filtered tree: an entry with publishFlag 0 is left out along with its whole subtree.
	 */
	private TreeNode publishedModels = new TreeNode();
	@SuppressWarnings("unused")
	private List<TreeNode> modelList = new ArrayList<TreeNode>();

	/**
	 * Returns root on a direct match, and returns null after requesting a zip download when root
	 * has no children yet. When bicon is true and the match's parent has a non-empty code (the
	 * JSON "name"), the parent is returned instead; a parent with null or empty code yields the
	 * match itself.
	 */
	private TreeNode findModel(String summary, TreeNode root, boolean bicon) {
		if (summary != null) {
			TreeNode localTreeNode;
			if (root == null) {
				localTreeNode = null;
			} else {
				if (summary.equals(root.getSummary()))
					return root;
				if(!root.hasChildren()){
					// 目录未加载，请求下载目录压缩包
					RequestSender.requestCatalogZip(this.catalogId);
					localTreeNode = null;
				}else{
					TreeNode result = root.findNodeBySummary(summary, root);
					if ((result == null)
							|| (result.getParent() == null)
							|| (!bicon))
						return result;
					// 父节点有name时返回父节点
					if (result.getParent().getCode() == null
							|| result.getParent().getCode().length() == 0)
						return result;
					result = result.getParent();
					localTreeNode = result;
				}
			}
			return localTreeNode;
		}
		return null;
	}

	private static ProductCatalog instance = new ProductCatalog();

	public static ProductCatalog getInstance() {
		return instance;
	}

	/**
	 * Recursively adds one child per JSON object. Keys land in differently named fields: "icon"
	 * goes to title, "model" to icon, "name" to code, "id" to extra and "publishFlag" to level.
	 * Absent keys give "" or 0 through optString and optInt.
	 */
	private void parseAllModels(JSONArray paramJsonArray,
			TreeNode paramTreeNode) throws JSONException {
		if (paramJsonArray == null)
			return;
		for (int i = 0;; ++i) {
			if (i >= paramJsonArray.length())
				return;
			JSONObject localJson = paramJsonArray.getJSONObject(i);
			TreeNode localTreeNode = new TreeNode();
			localTreeNode.setSummary(localJson.optString("modelId"));
			localTreeNode.setValue(localJson.optString("addType"));
			localTreeNode.setPath(localJson.optString("firm"));
			localTreeNode.setUrl(localJson.optString("product"));
			localTreeNode.setIcon(localJson.optString("model"));
			localTreeNode.setRemark(localJson.optString("desc"));
			localTreeNode.setTitle(localJson.optString("icon"));
			localTreeNode.setCode(localJson.optString("name"));
			localTreeNode.setExtra(localJson.optString("id"));
			localTreeNode.setLevel(localJson.optInt("publishFlag"));
			localTreeNode.setParent(paramTreeNode);
			if (!paramTreeNode.hasChildren())
				paramTreeNode.setChildren(new ArrayList<TreeNode>());
			paramTreeNode.addChild(localTreeNode);
			if (localJson.has("children"))
				parseAllModels(localJson.getJSONArray("children"),
						localTreeNode);
		}
	}

	/**
	 * Uses the same mapping as parseAllModels, but entries whose publishFlag is 0 or absent are
	 * skipped together with their children. Nothing is added unless paramTreeNode.isLeaf() is
	 * true.
	 */
	private void parsePublishedModels(JSONArray paramJsonArray,
			TreeNode paramTreeNode) throws JSONException {
		if (paramJsonArray == null)
			return;
		if (!paramTreeNode.isLeaf())
			return;
		for (int i = 0;; ++i) {
			if (i >= paramJsonArray.length())
				return;
			JSONObject localJson = paramJsonArray.getJSONObject(i);
			if (localJson.optInt("publishFlag") == 0)
				continue;
			TreeNode localTreeNode = new TreeNode();
			localTreeNode.setSummary(localJson.optString("modelId"));
			localTreeNode.setValue(localJson.optString("addType"));
			localTreeNode.setPath(localJson.optString("firm"));
			localTreeNode.setUrl(localJson.optString("product"));
			localTreeNode.setIcon(localJson.optString("model"));
			localTreeNode.setRemark(localJson.optString("desc"));
			localTreeNode.setTitle(localJson.optString("icon"));
			localTreeNode.setCode(localJson.optString("name"));
			localTreeNode.setExtra(localJson.optString("id"));
			localTreeNode.setLevel(localJson.optInt("publishFlag"));
			localTreeNode.setParent(paramTreeNode);
			if (!paramTreeNode.hasChildren())
				paramTreeNode.setChildren(new ArrayList<TreeNode>());
			paramTreeNode.addChild(localTreeNode);
			if (!localJson.has("children"))
				continue;
			parsePublishedModels(localJson.getJSONArray("children"),
					localTreeNode);
		}
	}

	private String getZipFileName() {
		return this.catalogId + ".zip";
	}

	/**
	 * Reads products/<catalogId>.json through FileUtil's sd card helpers, expecting
	 * {"data":[{"children":[...]}]} and using only the first data element. Old children are
	 * dropped first so that a reload never appends to the previous tree. A missing file leaves
	 * both trees empty; a JSON error is logged and keeps whatever was added before it.
	 */
	private void loadCatalog() {
		if (this.fullModels.hasChildren())
			this.fullModels.setChildren(null);
		if (this.publishedModels.hasChildren())
			this.publishedModels.setChildren(null);
		this.publishedModels.setLevel(1);
		if (this.catalogId == null)
			this.catalogId = Constant.CURRENT_CATALOG_ID;
		Log.i(TAG, "tid= " + this.catalogId + " , current = "
				+ Constant.CURRENT_CATALOG_ID);
		if (FileUtil.sdcardFileExist("products", this.catalogId + ".json")) {
			this.catalogJson = FileUtil.readSdcardFileContent("products",
					this.catalogId + ".json");
			if (this.catalogJson == null)
				return;
			try {
				JSONArray localJsonArray = new JSONObject(this.catalogJson)
						.getJSONArray("data").getJSONObject(0)
						.getJSONArray("children");
				// An exception thrown here skips the published tree, which then stays empty.
				parseAllModels(localJsonArray, this.fullModels);
				parsePublishedModels(localJsonArray, this.publishedModels);
				return;
			} catch (JSONException localJSONException) {
				Log.e(TAG, localJSONException.getMessage());
				return;
			}
		}
		Log.e(TAG, "Product catalog file not exist.");
	}

	/**
	 * Returns false when the zip is absent or unreadable, when <catalogId>.json is missing from
	 * products, or when the zip holds more entries than FileUtil.getFileCount reports there. For
	 * example, 12 entries against 10 files fails, while 12 against 15 passes, since only a
	 * shortfall counts.
	 */
	private boolean isZipUpToDate() {
		String zipFileName = getZipFileName(); // 取到压缩包名称
		String jsonName = this.catalogId + ".json"; // json的名字--需要用这里来读文件，看文件是否存在
		String filePath = Constant.SOFT_PATH + File.separator + zipFileName;
		File zipFile = new File(filePath); // 取到压缩文件
		if (!zipFile.exists())
			return false;
		ZipFile zFile = null;
		boolean flag = true; // 先认为是对的
		try {
			zFile = new ZipFile(zipFile);
			long zFileCount = zFile.size();
			// 获取文件中的文件总个数来进行对比
			long fileCount = FileUtil.getFileCount(new File(Constant.SOFT_PATH
					+ File.separator + "products"), true);
			File file = new File(Constant.SOFT_PATH + File.separator
					+ "products" + File.separator + jsonName);
			/*
			 * 错误情况 
			 * 1、zFileCount > fileCount 说明文件夹中有文件缺失，需要重新解压 
			 * 2、json文件不存在，说明没有正确解压，也就是忘记解压文件
			 */
			if (zFileCount > fileCount || !file.exists()) {
				flag = false;
			}
		} catch (ZipException e) {
			Log.e(TAG, "zip文件已损坏，或不是zip文件");
			flag = false;
		} catch (IOException e) {
			Log.e(TAG, "读取zip文件出错");
			flag = false;
		} finally {
			if (zFile != null) {
				try {
					zFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!flag)
			Log.e(TAG, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
		return flag;
	}

	/**
	 * @Description: 根据tid获取图标
	 * 
	 */
	public Drawable getDrawable(String sceneKey, boolean paramBoolean) {
		// Does not load the tree; an empty tree makes findModel request the zip, and this method
		// then returns null. The image is named by the node's title, which holds the JSON "icon"
		// value.
		TreeNode model = this.findModel(sceneKey, this.fullModels,
				paramBoolean);
		if (model == null)
			return null;
		return FileUtil.loadProductDrawable(model.getTitle());
	}

	/**
	 * @param tid
	 * @Description: 设置场景id
	 * 
	 */
	public void setCatalogId(String tid) {
		this.catalogId = tid;
		this.loadCatalog();
		// Requests the zip when FileUtil finds no <catalogId>.zip; the trees just loaded are left
		// as they are.
		if (!FileUtil.sdcardFileExist("", this.getZipFileName()))
			RequestSender.requestCatalogZip(this.catalogId);
	}

	/**
	 * @Description: 根据tid返回icon的bitmap
	 * 
	 */
	public Bitmap getBitmap(String sceneKey, boolean paramBoolean) {
		TreeNode treeNode = findModel(sceneKey, fullModels, paramBoolean);
		if (treeNode == null)
			return null;
		return FileUtil.loadProductBitmap(treeNode.getTitle());
	}

	/**
	 * @Description: 根据summary查找TreeNode结构
	 * 
	 */
	public TreeNode getModel(String summary) {
		// An empty full tree triggers a load; if the file is missing the tree stays empty and
		// every call tries again.
		if (!this.fullModels.hasChildren())
			loadCatalog();
		return this.fullModels.findNodeBySummary(summary, this.fullModels);
	}

	/**
	 * 
	 * @Description:解压操作，如果发现已经解压了，就不会进行解压了，否则才会进行解压
	 * 
	 */
	public void unzipIfNeeded() {
		// 如果zip文件和解压缩的文件的内容不符合，说明需要重新解压
		if (!isZipUpToDate()) {
			// Extraction errors are only printed, and the catalog is not reloaded here.
			String path = Constant.SOFT_PATH + File.separator
					+ getZipFileName();
			try {
				ZipUtil.unZipFolder(path, Constant.SOFT_PATH + File.separator
						+ "products");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @Description: 根据id号得到TreeNode结构
	 * 
	 */
	public TreeNode getModelById(String id) {
		if (!this.fullModels.hasChildren())
			loadCatalog();
		return this.fullModels.findNodeByKey(id, this.fullModels);
	}

	/**
	 * @Description: 解压并加载TreeNode结构
	 * 
	 */
	public void unzipAndLoad() {
		String path = Constant.SOFT_PATH + File.separator + getZipFileName(); // 取到压缩文件的路径
		try {
			ZipUtil.unZipFolder(path, Constant.SOFT_PATH + File.separator
					+ "products");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even when extraction threw, so the load uses whatever JSON file is already present.
		loadCatalog();
	}

	/**
	 * @Description: 返回catalogId
	 * 
	 */
	public String getCatalogId() {
		return this.catalogId;
	}

	/**
	 * @Description: 根据tid获取对应的模板信息
	 * 
	 */
	public String getModelInfo(String sceneKey) {
		// Reads the full tree without loading it, so it returns null until a catalog is loaded.
		// The fields are joined with no separator: addType "1", firm "A", product "B" and model
		// "C" give "1ABC".
		TreeNode model = fullModels.findNodeBySummary(sceneKey, fullModels);
		if (model != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(model.getValue());
			sb.append(model.getPath());
			sb.append(model.getUrl());
			sb.append(model.getIcon());
			return sb.toString();
		}
		return null;
	}
}
