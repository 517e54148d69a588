package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Seven groups of loaded nodes. The group index fixes the node type built in load, from LazyImage
 * in group 0 to TypedTable in group 6.
 */
public final class GameDataStore extends AnimNode {

	private String fileName;

	private final Vector[] groups;

	private static GameDataStore loading;

	public GameDataStore() {
		groups = new Vector[7];

		for (int i = 0; i < groups.length; i++) {
			groups[i] = new Vector();
		}

	}

	/**
	 * 取得指定分组中的条目
	 * 
	 * @param group
	 * @param index
	 * @return 条目，下标越界时为null
	 */
	public final Object getItem(int group, int index) {
		// Only index is checked; a group outside 0 to 6 throws.
		if ((index < 0) || (index >= groups[group].size()))
			return null;

		return groups[group].elementAt(index);
	}

	/**
	 * 从流中读取指定类型的数组
	 * 
	 * @param dis
	 * @param len
	 * @param type
	 * @return
	 * @throws IOException
	 */
	public static Object readArray(DataInputStream dis, int len, int type)
			throws IOException {
		// len不大于0时从流中读取长度
		if (len <= 0)
			len = dis.readUnsignedShort();

		if (len < 0)
			return null;

		// Type codes 0 to 3 give String, int, short and byte arrays. Any other code reads nothing
		// and returns null.
		switch (type) {
		case 0: { // String[]
			String[] arrString = new String[len];

			for (int i = 0; i < len; i++)
				arrString[i] = dis.readUTF();

			return arrString;
		}

		case 1: { // int[]
			int[] arrInt = new int[len];

			for (int i = 0; i < len; i++)
				arrInt[i] = dis.readInt();

			return arrInt;
		}

		case 2: { // short[]
			short[] arrShort = new short[len];

			for (int i = 0; i < len; i++)
				arrShort[i] = dis.readShort();

			return arrShort;
		}

		case 3: { // byte[]
			// A length of 65535 means the real length follows as an int.
			if (len == 65535)
				len = dis.readInt();

			byte[] arrByte = new byte[len];
			dis.readFully(arrByte);

			return arrByte;
		}

		default:
			return null;
		}
	}

	/**
	 * 读取各分组的数据
	 * 
	 * @param dis
	 * @param version
	 * @throws IOException
	 */
	public final void load(DataInputStream dis, int version) throws IOException {
		super.load(dis, version);

		// Header fields are skipped and only the group count is kept. A count above seven overruns
		// groups.
		dis.readByte();
		dis.readByte();

		dis.readUTF();
		dis.readByte();
		byte groupCount = dis.readByte();

		for (int i = 0; i < groupCount; i++) {
			// 种类记录个数
			int size = dis.readShort();
			Vector items = groups[i];

			// The group is cleared first, so loading again replaces it instead of adding to it.
			items.removeAllElements();

			for (int x = 0; x < size; x++) {
				AnimNode loadable = null;

				switch (i) {
				case 0:
					// collectAll looks images up in group 0 by their index, so that index must
					// equal the position x.
					loadable = new LazyImage(x);

					break;

				case 1:
					loadable = new SpriteNode();

					break;

				case 2:
					loadable = new Frame();

					break;

				case 3:
					loadable = new Animation();

					break;

				case 4:
					loadable = new AnimationSet();

					break;

				case 5:
					loadable = new Table();

					break;

				case 6:
					loadable = new TypedTable();

					break;
				}

				if (loadable != null) {
					loadable.load(dis, version);

					items.addElement(loadable);
				}
			}
		}
	}

	public static GameDataStore getLoading() {
		return loading;
	}

	/**
	 * Any exception is swallowed. The result is null if the store was never created, and may be
	 * partly filled otherwise. getLoading returns the store only while this method runs.
	 */
	public static GameDataStore load(String fileName) {
		GameDataStore holder = null;
		InputStream is = SafeBrowserView.openResource(fileName);
		DataInputStream dis = new DataInputStream(is);

		try {
			dis.readInt();
			dis.readByte();
			dis.readByte();

			loading = new GameDataStore();
			loading.fileName = fileName;
			loading.load(dis, 1);

		} catch (Exception e) {
		} finally {
			try {
				is.close();
				dis.close();
			} catch (Exception e) {
			}
		}

		holder = loading;
		loading = null;
		return holder;
	}

	public final void collectOne(AnimNode resource) {
		collectAll(new AnimNode[] { resource });
	}

	/**
	 * Adds one reference to each image under the given nodes. It then reads the data of images not
	 * yet in memory in one call, and imageData[i] belongs to arrId[i].
	 */
	public final void collectAll(AnimNode[] arrResource) {
		Vector vect = new Vector();

		for (int i = 0; i < arrResource.length; i++) {
			collectIds(arrResource[i], vect, false);
		}

		int[] arrId = new int[vect.size()];

		for (int i = 0; i < arrId.length; i++) {
			arrId[i] = Integer.parseInt((String) vect.elementAt(i));
		}

		if (arrId.length <= 0)
			return;

		// 读取所需的图片数据
		byte[][] imageData = SafeBrowserView.readSpritePack(
			arrId,
			fileName, 
			0);

		for (int i = 0; i < arrId.length; i++) {
			LazyImage image = ((LazyImage) groups[0].elementAt(arrId[i]));
			image.data = imageData[i];
		}
	}

	/**
	 * Drops one reference per image and frees the data when the count reaches zero, so each call
	 * must pair with a collect.
	 */
	public final void releaseOne(AnimNode resource) {
		AnimNode[] arrResource = { resource };

		for (int i = 0; i < arrResource.length; i++)
			collectIds(arrResource[i], null, true);
	}

	private void collectIds(AnimNode resource, Vector vect, boolean delete) {
		if (resource instanceof SpriteNode) {
			SpriteNode node = (SpriteNode) resource;
			TileSprite sprite = node.sprite;

			if (sprite == null)
				return;

			LazyImage imageSource = sprite.imageSource;

			if (imageSource == null)
				return;

			int refer = imageSource.refCount;

			if (delete) {
				if (refer > 0) {
					imageSource.refCount = refer - 1;

					// 引用计数归零时释放数据
					if (imageSource.refCount == 0) {
						imageSource.data = null;
						imageSource.image = null;
					}

				}
			} else {
				imageSource.refCount = refer + 1;

				boolean reserved = (imageSource.data != null)
						|| (imageSource.image != null);

				if (!reserved) {
					int index = imageSource.index;
					String idx = index + "";

					// Each missing image is listed once, though every visit still adds a
					// reference.
					if (vect.indexOf(idx) == -1) {
						vect.addElement(idx);
					}
				}
			}
		} else if (resource instanceof Table) {
			Table table = (Table) resource;
			Vector rows = table.rows;

			for (int j = 0; j < rows.size();) {
				resource = (AnimNode) rows.elementAt(j);
				collectIds(resource, vect, delete);
				j++;
			}

		} else if (resource instanceof Row) {
			Row row = (Row) resource;
			Vector cells = row.cells;

			for (int i = 0; i < cells.size(); i++) {
				Object child = cells.elementAt(i);

				if (child instanceof AnimNode) {
					collectIds((AnimNode) child, vect, delete);
				}
			}
		} else {
			if (resource.children == null)
				return;

			int n = resource.children.length;

			for (int i = 0; i < n; i++) {
				collectIds(resource.getChild(i), vect, delete);
			}
		}
	}

}
