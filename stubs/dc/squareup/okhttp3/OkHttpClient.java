package dc.squareup.okhttp3;

/**
 * Stand-in for DCloud's repackaged OkHttp client, which no registry serves; the code only constructs it.
 */
public class OkHttpClient {
}
