package y5;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextConfig {

    // The charset the score server's JSON answer is read with.
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private TextConfig() {}
}
