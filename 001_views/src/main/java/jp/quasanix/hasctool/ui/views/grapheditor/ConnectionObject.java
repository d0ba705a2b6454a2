/*
 * Wraps one Connection as a graph edge; the content provider makes one per connection and reuses
 * it, so edge identity follows the model object.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import jp.quasanix.hasctool.core.blockdiagram.model.Connection;

/**
 * 接続として表示されるオブジェクト.
 */
public class ConnectionObject {

	/** The connection shown. */
	private Connection connection_;

	/** Shows a connection. */
	public ConnectionObject(final Connection connection) {
		connection_ = connection;
	}

	/** Gives the connection shown. */
	public Connection getConnection() {
		return connection_;
	}
}
