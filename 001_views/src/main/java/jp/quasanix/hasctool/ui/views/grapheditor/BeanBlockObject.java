/*
 * Exposes a bean-typed block of the diagram to the Eclipse properties view. On construction, and
 * again whenever the runtime class changes, a map of editable properties is built first from the
 * block's stored values and then from the writable bean properties of the named class and its
 * superclasses, keeping only String and the boxed numeric, Boolean and Character types. The
 * properties view reads and writes values as text through the IPropertySource callbacks, which
 * convert strings to each property's recorded value class and store them back on the block. After
 * each edit the owning widget is asked to refresh the text, and a rename also rewires connections
 * and redraws the diagram.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;

import jp.quasanix.hasctool.core.blockdiagram.model.AbstractBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.BeanBlock;
import jp.quasanix.hasctool.core.blockdiagram.model.BlockDiagram;
import jp.quasanix.hasctool.core.blockdiagram.model.Connection;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * アクティビティとして Bean を扱うクラス.
 */
public class BeanBlockObject implements IPropertySource, IBlockObject {

	/**
	 * ロガー.
	 */
	private static final Log LOG = LogFactory.getLog(BeanBlockObject.class);

	/**
	 * アクティビティ編集用ウィジェット.
	 */
	private BlockDiagramGraphWidget bdg_;

	/**
	 * BeanBlock.
	 */
	private BeanBlock block_;

	/**
	 * プロパティの情報一覧.
	 */
	private HashMap<String, PropertyInfo> propertyInfos_ = new HashMap<String, PropertyInfo>();

	/**
	 * プロパティ情報.
	 */
	class PropertyInfo {

		/**
		 * プロパティ名.
		 */
		private String name_;

		/**
		 * プロパティ値のクラス.
		 */
		private Class<?> valueClass_;

		/**
		 * コンストラクタ.
		 * 
		 * @param name
		 *            プロパティ名
		 * @param valueClass
		 *            プロパティ値のクラス
		 */
		public PropertyInfo(final String name, final Class<?> valueClass) {
			name_ = name;
			valueClass_ = valueClass;
		}

		/**
		 * プロパティ名を取得します.
		 * 
		 * @return プロパティ名
		 */
		public String getName() {
			return name_;
		}

		/**
		 * プロパティ値のクラスを取得します.
		 * 
		 * @return プロパティ値のクラス
		 */
		public Class<?> getValueClass() {
			return valueClass_;
		}

		/**
		 * プロパティ値を取得します.
		 * 
		 * @return プロパティ値
		 */
		public Object getValue() {
			// Reads through to the enclosing block on every call, so the info holds no value of
			// its own and stays current after edits made elsewhere on the block.
			return block_.getProperty(name_);
		}

		/**
		 * プロパティ値を設定します.
		 * 
		 * @param value
		 *            プロパティ値
		 */
		public void setValue(final Object value) {
			block_.setProperty(name_, value);
		}
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param bdg
	 *            アクティビティ編集用ウィジェット
	 * @param block
	 *            ブロック
	 */
	public BeanBlockObject(final BlockDiagramGraphWidget bdg, final BeanBlock block) {
		bdg_ = bdg;
		block_ = block;

		// Must run after block_ is assigned, because building reads the block's stored properties
		// and its runtime class name.
		buildPropertyInfos();
	}

	/**
	 * プロパティ情報を作成します.
	 */
	private void buildPropertyInfos() {
		// 既存情報をクリア
		propertyInfos_.clear();

		// ブロックの残り全てのプロパティを追加
		for (String key : block_.properties().keySet()) {

			// プロパティ値
			Object value = block_.getProperty(key);

			// サポートするクラスのみ追加
			if ((value != null) && isPropetyValueClassSupported(value.getClass())) {
				// Stored values are typed by their runtime class; a null value gives no type, so
				// it is skipped here and can only be added by the class scan below.
				PropertyInfo pi = new PropertyInfo(key, value.getClass());
				propertyInfos_.put(key, pi);
			}
		}

		// BeanBlock で指定されているクラスを読み込む
		try {
			// If the class cannot be loaded, only the entries taken from stored values remain and
			// the failure is just logged.
			Class<?> c = Class.forName(block_.getRuntimeClassName());

			// プロパティ
			buildPropertyInfosFromClass(c);
		} catch (ClassNotFoundException ex) {
			LOG.info("ClassNotFoundException", ex);
		}
	}

	/**
	 * プロパティ情報を作成します.
	 * 
	 * @param c
	 *            参照するクラス
	 */
	private void buildPropertyInfosFromClass(final Class<?> c) {
		// Entries found here replace same-named entries taken from stored values, so the declared
		// property type wins over the runtime type of the stored value.
		for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(c)) {

			// 書き込み可能なプロパティのみ対象とし、
			// put をする（残り全てのプロパティとして追加したものを上書きする）
			if (pd.getWriteMethod() != null) {
				String key = pd.getName();

				// プロパティ値のクラス（基本型はラッパークラスに変換）
				Class<?> vt = covertPrimitiveToClass(pd.getPropertyType());

				// サポートするクラスのみ追加
				if (isPropetyValueClassSupported(vt)) {
					// The type was boxed first because the support check accepts wrapper classes
					// only, e.g. an int property 'count' is recorded as Integer.class.
					PropertyInfo pi = new PropertyInfo(key, vt);
					propertyInfos_.put(key, pi);
				}
			}
		}

		// 親クラス
		Class<?> sc = c.getSuperclass();
		// Recurses up the superclass chain and stops at Object or at a null superclass; the
		// superclass scan runs after this one, so a name found again there is overwritten with the
		// superclass's type.
		if ((sc != null) && !sc.equals(Object.class)) {
			buildPropertyInfosFromClass(sc);
		}
	}

	/**
	 * プリミティブ型をラッパークラスに変換します.
	 * 
	 * @param propertyType
	 *            クラス
	 * @return ラッパークラス
	 */
	public static Class<?> covertPrimitiveToClass(final Class<?> propertyType) {
		// Null and non-primitive types come back unchanged; each primitive maps to its wrapper,
		// e.g. double.class gives Double.class.
		if ((propertyType == null) || !propertyType.isPrimitive()) {
			return propertyType;
		}
		if (propertyType == boolean.class) {
			return Boolean.class;
		} else if (propertyType == char.class) {
			return Character.class;
		} else if (propertyType == byte.class) {
			return Byte.class;
		} else if (propertyType == short.class) {
			return Short.class;
		} else if (propertyType == int.class) {
			return Integer.class;
		} else if (propertyType == long.class) {
			return Long.class;
		} else if (propertyType == float.class) {
			return Float.class;
		} else if (propertyType == double.class) {
			return Double.class;
		} else if (propertyType == void.class) {
			return Void.class;
		} else {
			throw new RuntimeException("Unknown class: " + propertyType.getName());
		}
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * jp.quasanix.hasctool.ui.views.grapheditor.IBlockObject#getBlock()
	 */
	@Override
	public AbstractBlock getBlock() {
		return block_;
	}

	/**
	 * ブロックを取得します.
	 * 
	 * @return ブロック
	 */
	public BeanBlock getBeanBlock() {
		return block_;
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see org.eclipse.ui.views.properties.IPropertySource#
	 * getPropertyDescriptors ()
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {

		ArrayList<IPropertyDescriptor> descriptors = new ArrayList<IPropertyDescriptor>();

		// Four fixed entries come first under the block category, then one entry per property
		// info; the map's iteration order decides the order of the custom entries.
		descriptors.add(new TextPropertyDescriptor(P_TYPE, "_Type"));
		descriptors.add(new TextPropertyDescriptor(P_NAME, "Name"));
		descriptors.add(new TextPropertyDescriptor(P_CLASS, "Class"));
		descriptors.add(new TextPropertyDescriptor(P_COMMENT, "Comment"));

		for (IPropertyDescriptor pd : descriptors) {

			// カテゴリー
			((TextPropertyDescriptor) pd).setCategory(CAT_TYPE);
		}

		// プロパティ

		for (PropertyInfo pi : propertyInfos_.values()) {
			// The id carries a prefix so the callbacks can tell custom properties from the fixed
			// ones; getPropertyKey strips it again, e.g. 'P_PROPERTIES_count' gives 'count'.
			TextPropertyDescriptor pd = new TextPropertyDescriptor(P_PROPERTIES_PRIFIX + pi.getName(), pi.getName());

			// カテゴリー
			pd.setCategory(CAT_PROPERTIES);

			// 追加
			descriptors.add(pd);
		}

		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * org.eclipse.ui.views.properties.IPropertySource#getEditableValue()
	 */
	@Override
	public Object getEditableValue() {
		return null;
	}

	/**
	 * プロパティ情報に対応するキーを取得します.
	 * 
	 * @param id
	 *            プロパティID
	 * @return プロパティ情報に対応するキー、該当の無い場合はnull
	 */
	private String getPropertyKey(final Object id) {
		// Returns the bare property name only for string ids with the custom prefix while the
		// block has a property map; fixed ids such as P_NAME and any other object give null, which
		// callers read as 'not a custom property'.
		if (id instanceof String) {
			String idStr = (String) id;
			if (idStr.startsWith(P_PROPERTIES_PRIFIX) && (block_.properties() != null)) {
				return idStr.substring(P_PROPERTIES_PRIFIX.length());
			}
		}
		return null;
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.
	 * lang.Object)
	 */
	@Override
	public Object getPropertyValue(final Object id) {
		if (P_TYPE.equals(id)) {
			return "BeanBlock";
		} else if (P_NAME.equals(id)) {
			return block_.getName();
		} else if (P_CLASS.equals(id)) {
			return block_.getRuntimeClassName();
		} else if (P_COMMENT.equals(id)) {
			// A missing comment is shown as an empty string.
			return (block_.getComment() != null) ? block_.getComment() : "";
		}

		// カスタムプロパティ

		// プロパティ情報のキー
		String key = getPropertyKey(id);

		// Custom values of every supported type are shown through toString, with null shown as an
		// empty string.
		if (key != null) {

			// プロパティ情報
			PropertyInfo pi = propertyInfos_.get(key);

			// プロパティ値（文字列に変換）
			return propertyValueToString(pi.getValue());
		}

		// 該当するプロパティID無し
		return null;
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * org.eclipse.ui.views.properties.IPropertySource#isPropertySet(java.lang
	 * .Object)
	 */
	@Override
	public boolean isPropertySet(final Object id) {

		// プロパティ情報のキー
		String key = getPropertyKey(id);
		if (key != null) {

			// プロパティ情報
			PropertyInfo pi = propertyInfos_.get(key);

			// A property counts as set only while the block holds a non-null value for it.
			if (pi.getValue() != null) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * org.eclipse.ui.views.properties.IPropertySource#resetPropertyValue(java
	 * .lang.Object)
	 */
	@Override
	public void resetPropertyValue(final Object id) {

		// プロパティ情報のキー
		String key = getPropertyKey(id);
		// Resetting stores null, which isPropertySet then reports as unset and getPropertyValue
		// shows as empty.
		if (key != null) {

			// プロパティ情報
			PropertyInfo pi = propertyInfos_.get(key);

			// クリア
			pi.setValue(null);

			// 変更
			bdg_.updateText();
		}
	}

	/*
	 * （非 Javadoc）
	 * 
	 * @see
	 * org.eclipse.ui.views.properties.IPropertySource#setPropertyValue(java
	 * .lang.Object, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(final Object id, final Object value) {

		LOG.debug("setPropertyValue: " + id + "=" + value);

		// A null edit is treated as empty text, which the branches below read as 'clear' for the
		// comment and custom properties and as 'ignore' for the name.
		String valueStr = (value != null) ? value.toString() : "";

		// 特別なプロパティ
		if (P_COMMENT.equals(id)) {
			// An empty comment is stored as null rather than as an empty string.
			block_.setComment(valueStr.isEmpty() ? null : valueStr);
			bdg_.updateText();
		} else if (P_NAME.equals(id)) {
			if (!valueStr.isEmpty()) {

				// ブロック名を変更する場合は参照も変更する
				String oldName = block_.getName();
				String newName = valueStr;

				BlockDiagram bd = bdg_.getBlockDiagram();

				// 同じブロック名が存在していないか確認

				// ブロック一覧
				for (AbstractBlock blk : bd.getBlocks()) {
					// The check also matches this block itself, so setting the current name again
					// returns here with nothing changed.
					if (blk.getName().equals(newName)) {
						LOG.info("block name duplicated: " + newName);
						return;
					}
				}

				// ブロック名を変更
				block_.setName(newName);

				// 接続一覧から名前の変更をする

				// 接続
				for (Connection c : bd.getConnections()) {
					// Connections refer to blocks by name, so those naming the old block are
					// rebuilt from the renamed block's port with the same port name and keep
					// pointing at this block.
					if (c.getInputPortReference().getBlockName().equals(oldName)) {
						c.setInputPortReference(block_.getPortByName(c.getInputPortReference().getPortName()));
					}
					if (c.getOutputPortReference().getBlockName().equals(oldName)) {
						c.setOutputPortReference(block_.getPortByName(c.getOutputPortReference().getPortName()));
					}
				}
				// A rename changes labels and links, so the diagram is redrawn as well as the
				// text.
				bdg_.updateText();
				bdg_.updateDiagram();
			}
		} else if (P_CLASS.equals(id)) {
			// The class must load before it is stored; on failure the old class and property map
			// stay and no refresh happens, while on success the map is rebuilt from stored values
			// plus the new class's writable properties.
			try {
				// 存在するかを確認する
				Class.forName(valueStr);

				// クラスを変更
				block_.setRuntimeClassName(valueStr);

				// プロパティ情報を更新
				buildPropertyInfos();
			} catch (ClassNotFoundException ex) {
				LOG.info("ClassNotFoundException", ex);
				return;
			}

			// 変更
			bdg_.updateText();
		} else {

			// プロパティ情報のキー
			String key = getPropertyKey(id);
			if (key != null) {

				// プロパティ情報
				PropertyInfo pi = propertyInfos_.get(key);

				// The edit text is parsed into the recorded value class, e.g. '42' for an Integer
				// property becomes 42; a parse error is logged and the edit is dropped without a
				// refresh.
				try {
					// 設定プロパティ
					// プロパティ値クラス
					Class<?> c = pi.getValueClass();

					// クラスより編集値から変換
					Object v = stringToPropertyValue(valueStr, c);

					// プロパティー値を変更
					pi.setValue(v);
				} catch (Exception ex) {
					LOG.info("Exception", ex);
					return;
				}
			} else {
				// Unknown ids are only logged, but the text refresh below still runs.
				LOG.warn("Unknown property id:" + id);
			}

			// 変更
			bdg_.updateText();
		}
	}

	/**
	 * プロパティ値クラスがサポートされている型かを判定します.
	 * 
	 * @param c
	 *            プロパティ値クラス
	 * @return
	 * 	true
	 *         サポートされている型の場合 false サポートされていない型の場合
	 */
	private boolean isPropetyValueClassSupported(final Class<?> c) {
		// Only String and the boxed numeric, Boolean and Character types pass; primitive types
		// must be boxed before they are checked.
		if (c.equals(String.class) || c.equals(Integer.class) || c.equals(Long.class) || c.equals(Float.class)
				|| c.equals(Double.class) || c.equals(Boolean.class) || c.equals(Character.class)
				|| c.equals(Byte.class) || c.equals(Short.class)) {
			return true;
		}
		return false;
	}

	/**
	 * プロパティ値(plain object) と対応する文字列とを変換します.
	 * 
	 * @param value
	 *            プロパティ値
	 * @return 文字列
	 */
	private String propertyValueToString(final Object value) {
		return (value == null) ? "" : value.toString();
	}

	/**
	 * プロパティ値(plain object) と対応する文字列とを変換します.
	 * 
	 * @param valueStr
	 *            文字列
	 * @param c
	 *            プロパティ値クラス
	 * @return プロパティ値(plain object)
	 */
	private Object stringToPropertyValue(final String valueStr, final Class<?> c) throws Exception {
		// Empty text means null for every class, which clears the property.
		if (valueStr.isEmpty()) {
			return null;
		} else if (c.equals(String.class)) {
			return valueStr;
		} else if (c.equals(Integer.class)) {
			return Integer.parseInt(valueStr);
		} else if (c.equals(Long.class)) {
			return Long.parseLong(valueStr);
		} else if (c.equals(Float.class)) {
			return Float.parseFloat(valueStr);
		} else if (c.equals(Double.class)) {
			return Double.parseDouble(valueStr);
		} else if (c.equals(Boolean.class)) {
			// Any text other than 'true', ignoring case, gives false rather than an error.
			return Boolean.parseBoolean(valueStr);
		} else if (c.equals(Character.class)) {
			// Only the first character is kept, e.g. 'xyz' gives 'x'; empty text was already
			// handled above.
			return new Character((valueStr.length() > 0) ? valueStr.charAt(0) : '\0');
		} else if (c.equals(Byte.class)) {
			return Byte.parseByte(valueStr);
		} else if (c.equals(Short.class)) {
			return Short.parseShort(valueStr);
		}
		throw new RuntimeException("Value class not supported: " + c.getName());
	}

	// カテゴリー
	/** type カテゴリ. */
	private static final String CAT_TYPE = "_block";
	/** properties カテゴリ. */
	private static final String CAT_PROPERTIES = "bean properties";

	// プロパティ
	/** 名前. */
	private static final String P_NAME = "P_NAME";
	/** タイプ. */
	private static final String P_TYPE = "P_TYPE";
	/** クラス. */
	private static final String P_CLASS = "P_CLASS";
	/** コメント. */
	private static final String P_COMMENT = "P_COMMENT";

	/** プロパティ名のプレフィックス. */
	private static final String P_PROPERTIES_PRIFIX = "P_PROPERTIES_";
}
