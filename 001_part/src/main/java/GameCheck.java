/*
 * Checks that a GLFW window with an OpenGL 3.2 core context can open, draw a triangle and receive
 * input. It prints "game check" lines and exits with status 0, or with status 1 through fail at
 * the first unmet check. main sets up GLFW and the context, builds the shader program with
 * program, then renders for up to 15 seconds while the mouse and key callbacks count presses into
 * taps and keyA. The first frame's center pixel is read back to confirm drawing, and the final
 * frame and input counts decide the result.
 */
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL33C.*;
import static org.lwjgl.system.MemoryUtil.NULL;

/**
 * Runs a small OpenGL 3.2 scene like a game would: draws a triangle,
 * reads its color back and waits for a tap and a key press.
 */
public final class GameCheck {

    /**
     * Upper bound on the render loop, 15 seconds in nanoseconds; closing the window or receiving
     * all the input ends the loop sooner.
     */
    private static final long DRAW_NANOS = 15_000_000_000L;

    /**
     * Press counts written by the callbacks and read by the render loop and the final checks;
     * releases and repeats add nothing.
     */
    private static volatile int taps;
    private static volatile int keyA;

    public static void main(String[] args) {
        // Required because the OpenGL library is loaded from this directory further down.
        String libraryPath = System.getProperty("org.lwjgl.librarypath");
        if (libraryPath == null) {
            fail("org.lwjgl.librarypath is not set");
        }
        System.out.println("game check java " + Runtime.version().feature()
                + ", cores " + Runtime.getRuntime().availableProcessors());

        // Sends GLFW errors to standard output, so a failed init or window creation leaves its
        // cause in the log.
        GLFWErrorCallback.createPrint(System.out).set();
        if (!glfwInit()) {
            fail("GLFW does not start");
        }
        System.out.println("game check glfw " + glfwGetVersionString());

        // The core, forward-compatible 3.2 context matches the #version 150 shaders and requires a
        // vertex array object to be bound before drawing.
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);

        long window = glfwCreateWindow(854, 480, "Game check", NULL, NULL);
        if (window == NULL) {
            fail("no GLFW window");
        }
        glfwMakeContextCurrent(window);
        // Ties buffer swaps to the display refresh, so the printed fps tracks the screen rate.
        glfwSwapInterval(1);

        glfwSetMouseButtonCallback(window, (w, button, action, mods) -> {
            if (button == GLFW_MOUSE_BUTTON_LEFT && action == GLFW_PRESS) {
                taps++;
            }
        });
        glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
            if (key == GLFW_KEY_A && action == GLFW_PRESS) {
                keyA++;
            }
        });

        int program;
        int vao;
        int vbo;
        int width;
        int height;
        long firstFrameNanos;
        long start;
        int frames;
        int onScreenShown;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer widthBuffer = stack.mallocInt(1);
            IntBuffer heightBuffer = stack.mallocInt(1);
            // On scaled displays the framebuffer size in pixels can differ from the 854x480 window
            // size, so it is read instead of assumed.
            glfwGetFramebufferSize(window, widthBuffer, heightBuffer);
            width = widthBuffer.get(0);
            height = heightBuffer.get(0);
            if (width <= 0 || height <= 0) {
                fail("the window has no size");
            }

            // Loads the OpenGL functions from a library in the given directory; this must follow
            // glfwMakeContextCurrent and precede createCapabilities.
            GL.create(libraryPath + "/libmobileglues.so");
            GL.createCapabilities();
            int glMajor = glGetInteger(GL_MAJOR_VERSION);
            int glMinor = glGetInteger(GL_MINOR_VERSION);
            System.out.println("game check gl " + glMajor + "." + glMinor
                    + ", " + clean(glGetString(GL_RENDERER))
                    + ", window " + width + "x" + height);
            // Versions compare as two-digit numbers: 3.2 gives 32 and passes, 3.1 gives 31 and
            // fails, 4.0 gives 40 and passes.
            if (glMajor * 10 + glMinor < 32) {
                fail("OpenGL below 3.2");
            }

            String vertexSource = "#version 150\n"
                    + "in vec2 position;\n"
                    + "void main() { gl_Position = vec4(position, 0.0, 1.0); }\n";
            String fragmentSource = "#version 150\n"
                    + "uniform vec4 color;\n"
                    + "out vec4 fragColor;\n"
                    + "void main() { fragColor = color; }\n";

            program = program(vertexSource, fragmentSource);

            vao = glGenVertexArrays();
            glBindVertexArray(vao);
            vbo = glGenBuffers();
            glBindBuffer(GL_ARRAY_BUFFER, vbo);
            // The vertices span -0.6 to 0.6 across and -0.5 to 0.6 up, so the triangle covers the
            // viewport center (0,0) that is sampled later.
            glBufferData(GL_ARRAY_BUFFER, stack.floats(
                    -0.6f, -0.5f, 0.6f, -0.5f, 0.0f, 0.6f), GL_STATIC_DRAW);
            int position = glGetAttribLocation(program, "position");
            if (position < 0) {
                fail("no position attribute");
            }
            glEnableVertexAttribArray(position);
            glVertexAttribPointer(position, 2, GL_FLOAT, false, 0, 0L);
            glUseProgram(program);
            int colorLocation = glGetUniformLocation(program, "color");

            // Like the size buffers and vertex data, this stack memory is released when the try
            // block ends.
            ByteBuffer pixel = stack.malloc(4);
            start = System.nanoTime();
            firstFrameNanos = 0L;
            frames = 0;
            onScreenShown = 0;
            while (System.nanoTime() - start < DRAW_NANOS
                    && !glfwWindowShouldClose(window)) {
                glfwPollEvents();
                // Re-read on every frame so the viewport and the sampled center follow resizes.
                glfwGetFramebufferSize(window, widthBuffer, heightBuffer);
                int w = widthBuffer.get(0);
                int h = heightBuffer.get(0);
                glViewport(0, 0, w, h);
                glClearColor(0.07f, 0.08f, 0.09f, 1.0f);
                glClear(GL_COLOR_BUFFER_BIT);
                // The triangle turns green once a tap has come.
                if (taps > 0) {
                    glUniform4f(colorLocation, 0.2f, 0.8f, 0.4f, 1.0f);
                } else {
                    glUniform4f(colorLocation, 0.2f, 0.6f, 1.0f, 1.0f);
                }
                glDrawArrays(GL_TRIANGLES, 0, 3);
                if (frames == 0) {
                    // Reads the center pixel of the back buffer just drawn, before the swap; for
                    // an 854x480 framebuffer this is (427, 240).
                    glReadPixels(w / 2, h / 2, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
                    int error = glGetError();
                    int red = pixel.get(0) & 0xff;
                    int green = pixel.get(1) & 0xff;
                    int blue = pixel.get(2) & 0xff;
                    System.out.println("game check pixel " + red + " " + green
                            + " " + blue + ", error " + error);
                    if (error != GL_NO_ERROR) {
                        fail("OpenGL error " + error);
                    }
                    // The center pixel must have the triangle's first color.
                    if (Math.abs(red - 0x33) > 3 || Math.abs(green - 0x99) > 3
                            || Math.abs(blue - 0xff) > 3) {
                        fail("the triangle is not drawn");
                    }
                }
                glfwSwapBuffers(window);
                frames++;
                if (frames == 1) {
                    firstFrameNanos = System.nanoTime() - start;
                }
                // Once-only flag: the message prints on the first frame finished after 2 seconds.
                if (onScreenShown == 0 && System.nanoTime() - start > 2_000_000_000L) {
                    System.out.println("game check on screen");
                    onScreenShown = 1;
                }
                // Stop early once the picture has been shown and both a tap and a key have come.
                if (onScreenShown != 0 && taps > 0 && keyA > 0
                        && System.nanoTime() - start > 6_000_000_000L) {
                    break;
                }
            }
            long time = System.nanoTime() - start;
            System.out.println("game check frames " + frames + " in " + time / 1_000_000 + " ms"
                    + ", first " + firstFrameNanos / 1_000_000 + " ms"
                    + ", " + (frames * 1_000_000_000L / Math.max(1L, time)) + " fps");
            System.out.println("game check input taps " + taps + ", key A " + keyA);

            // Each check exits through fail, so the first unmet check sets the exit status and the
            // later ones do not run.
            if (frames < 10) {
                fail("too few frames");
            }
            if (taps == 0) {
                fail("a tap did not reach the game");
            }
            if (keyA == 0) {
                fail("a key did not reach the game");
            }

            glDeleteBuffers(vbo);
            glDeleteVertexArrays(vao);
            glDeleteProgram(program);
        }

        // Clears this thread's OpenGL function table before the context is destroyed with the
        // window.
        GL.setCapabilities(null);
        glfwDestroyWindow(window);
        glfwTerminate();
        System.out.println("Game check works.");
        System.exit(0);
    }

    private static int program(String vertexSource, String fragmentSource) {
        int program = glCreateProgram();
        // Each pair is a label and its source; the label picks the shader type and names the
        // shader in the failure message.
        for (String[] shader : new String[][] {
                {"vertex", vertexSource}, {"fragment", fragmentSource}}) {
            int type = "vertex".equals(shader[0]) ? GL_VERTEX_SHADER : GL_FRAGMENT_SHADER;
            int id = glCreateShader(type);
            glShaderSource(id, shader[1]);
            glCompileShader(id);
            if (glGetShaderi(id, GL_COMPILE_STATUS) != GL_TRUE) {
                System.out.println(clean(glGetShaderInfoLog(id)));
                fail("the " + shader[0] + " shader does not compile");
            }
            glAttachShader(program, id);
            // An attached shader is only flagged for deletion, so it can still be linked and is
            // freed with the program.
            glDeleteShader(id);
        }
        glLinkProgram(program);
        if (glGetProgrami(program, GL_LINK_STATUS) != GL_TRUE) {
            System.out.println(clean(glGetProgramInfoLog(program)));
            fail("the program does not link");
        }
        return program;
    }

    /** Replaces non-printable characters with '?' and cuts the text to 160 characters. */
    private static String clean(String text) {
        // A null text gives "?"; otherwise only ASCII 0x20 to 0x7e pass unchanged, so a
        // 300-character string keeps its first 160 characters.
        if (text == null) {
            return "?";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length() && out.length() < 160; i++) {
            char c = text.charAt(i);
            out.append(c >= 0x20 && c < 0x7f ? c : '?');
        }
        return out.toString();
    }

    /**
     * Never returns: it prints the reason and ends the process with status 1, so callers need no
     * code after it.
     */
    private static void fail(String reason) {
        System.out.println("Game check failed: " + reason);
        System.exit(1);
    }
}
