package app.crypto

import functions.Provider

internal object CleanerProvider : Provider<CleanerWrapper> {
	override fun invoke(): CleanerWrapper =
		try {
			// java.lang.ref.Cleaner exists from Java 9; otherwise CleanerFactory is used.
			Class.forName("java.lang.ref.Cleaner")
			CleanerWrapper(0)
		} catch (e: ClassNotFoundException) {
			CleanerWrapper(1)
		}
}
