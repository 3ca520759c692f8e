package app.crypto

internal object CleanerProvider : () -> CleanerWrapper {
	override fun invoke(): CleanerWrapper =
		try {
			// java.lang.ref.Cleaner exists from Java 9; otherwise JNA's cleaner is used.
			Class.forName("java.lang.ref.Cleaner")
			CleanerWrapper(0)
		} catch (e: ClassNotFoundException) {
			CleanerWrapper(1)
		}
}
