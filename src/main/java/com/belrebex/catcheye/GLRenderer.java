/*
 * Sets up an OpenGL ES 2.0 program that samples one texture over a quad covering the whole view,
 * and holds the aspect-fit, zoom and pan state for that quad. onSurfaceCreated compiles the
 * shaders, registers the corner and texture-coordinate arrays and resets zoom and pan, and
 * onSurfaceChanged records the view size. setVideoSize and setVideoLoss supply the video aspect
 * ratio, which onDrawFrame combines with the view ratio and zoom into a scale matrix. setScale,
 * setScroll and setScrollDone pan by rewriting texture coordinates in _positions, with _temps as
 * the committed base and _trans as the current drag, so they need onSurfaceCreated to have run
 * first.
 */
package com.belrebex.catcheye;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer
{
	protected Context	_context;
	protected int		_key;
	protected int		_channel;
	/**
	 * Starts true in the three-argument constructor and is changed only by setVideoLoss.
	 */
	protected boolean	_videoLoss;
	protected Bitmap	_backImage;

	private int _program;
	protected int _viewWidth;
	protected int _viewHeight;
	protected int _videoWidth;
	protected int _videoHeight;
	/**
	 * Width over height of the video; it equals _viewRatio after onSurfaceChanged until
	 * setVideoSize or setVideoLoss replaces it.
	 */
	private float _videoRatio;
	private float _viewRatio;
	private float _scaleFactor;
	private float _scaleX;
	private float _scaleY;
	/**
	 * _transX and _transY are the current drag offset in texture units, already clamped by
	 * setScroll.
	 */
	private float _transX;
	private float _transY;

	/**
	 * The position is multiplied by the matrix on the right, which gives the same result here
	 * because onDrawFrame only writes a diagonal scale matrix.
	 */
	private final String VertexShaderSource =
		"uniform mat4 matrix;" +
		"attribute vec4 position;" + 
		"attribute vec4 inputTextureCoordinate;" + 
		"varying vec2 textureCoordinate;" +
		"void main() {" +
		"  gl_Position = position * matrix;" +
		"  textureCoordinate = inputTextureCoordinate.xy;" +
		"}";

	private final String FragmentShaderSource =
		"varying highp vec2 textureCoordinate;" +
		"uniform sampler2D videoFrame;" +
		"void main() {" +
		"  gl_FragColor = texture2D(videoFrame, textureCoordinate);" +
		"}";

	/**
	 * Index 0 is bound to the shader's position attribute and index 1 to its texture coordinate
	 * attribute before linking.
	 */
	private final int AttributeVertex = 0;
	private final int AttributePosition = 1;
	/**
	 * Clip-space corners in the order bottom-left, bottom-right, top-left, top-right.
	 */
	private final float Vertices[] = new float[] {
		-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f
	};
	/**
	 * Texture coordinates for those corners, with v flipped so texture row 0 lands at the top of
	 * the view.
	 */
	private final float Positions[] = new float[] {
		0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
	};

	private FloatBuffer _vertices;
	private FloatBuffer _positions;
	private int _renderBuffer[] = new int[1];
	private int _texture[] = new int[1];
	/**
	 * _trans holds the eight coordinates last written into _positions, and _temps holds the base
	 * they are offset from.
	 */
	private float _matrix[]= new float[16];
	private float _trans[] = new float[8];
	private float _temps[] = new float[8];

	public GLRenderer()
	{

	}

	public GLRenderer(int key, int channel, Context context)
	{
		_key = key;
		_channel = channel;
		_context = context;
		_videoLoss = true;
		_backImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.back);
	}

	@Override
	public void onDrawFrame(GL10 unused)
	{
		// Shrinks the axis that would overflow by the ratio quotient. For example, video 1.333 in
		// view 1.0 at zoom 1 gives scaleY 0.75.
		if (_videoRatio > _viewRatio) {
			_scaleX = _scaleFactor;
			_scaleY = _scaleFactor * _viewRatio / _videoRatio;
		} else if (_videoRatio < _viewRatio) {
			_scaleX = _scaleFactor * _videoRatio / _viewRatio;
			_scaleY = _scaleFactor;
		} else {
			_scaleX = _scaleFactor;
			_scaleY = _scaleFactor;
		}

		// Only scale goes into the matrix; panning moves the texture coordinates instead.
		Matrix.setIdentityM(_matrix, 0);
		Matrix.scaleM(_matrix, 0, _scaleX, _scaleY, 1);
		int handle = GLES20.glGetUniformLocation(_program, "matrix");
		GLES20.glUniformMatrix4fv(handle, 1, false, _matrix, 0);
	}

	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
		_viewWidth = width;
		_viewHeight = height;
		_viewRatio = (float)width / height;
		// The view ratio is copied into the video ratio, so a setVideoSize call made before this
		// point is overwritten and the frame fills the view until a new size arrives.
		_videoRatio = _viewRatio;
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VertexShaderSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FragmentShaderSource);

		_program = GLES20.glCreateProgram();
		GLES20.glAttachShader(_program, vertexShader);
		GLES20.glAttachShader(_program, fragmentShader);
		// Attribute bindings take effect only at link time, so they must come before
		// glLinkProgram.
		GLES20.glBindAttribLocation(_program, AttributeVertex, "position"); 
		GLES20.glBindAttribLocation(_program, AttributePosition, "inputTextureCoordinate"); 
		GLES20.glLinkProgram(_program);

		int uniform = GLES20.glGetUniformLocation(_program, "videoFrame");

		GLES20.glEnable(GLES20.GL_TEXTURE_2D);

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GL10.GL_LINE_SMOOTH);
		GLES20.glHint(GL10.GL_LINE_SMOOTH_HINT, GLES20.GL_NICEST);

		GLES20.glGenRenderbuffers(1, _renderBuffer, 0);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, _renderBuffer[0]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, _renderBuffer[0]);

		// The program has to be in use before glUniform1i, which points the sampler at texture
		// unit 0.
		GLES20.glUseProgram(_program);

		GLES20.glUniform1i(uniform, 0);

		// Four bytes per float, in native order, in a direct buffer so GL can read it as a
		// client-side array.
		_vertices = ByteBuffer.allocateDirect(Vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_vertices.put(Vertices);
		_vertices.position(0);
		GLES20.glVertexAttribPointer(AttributeVertex, 2, GLES20.GL_FLOAT, false, 0, _vertices);
		GLES20.glEnableVertexAttribArray(AttributeVertex);

		_positions = ByteBuffer.allocateDirect(Positions.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		_positions.put(Positions);
		_positions.position(0);
		// GL keeps reading this same buffer, so later rewrites in setScroll change the coordinates
		// without calling glVertexAttribPointer again.
		GLES20.glVertexAttribPointer(AttributePosition, 2, GLES20.GL_FLOAT, false, 0, _positions);
		GLES20.glEnableVertexAttribArray(AttributePosition);

		GLES20.glGenTextures(1, _texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_TRUE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		// Resets zoom and pan, and copies the unshifted coordinates into _temps so the committed
		// offset starts at zero.
		_scaleFactor = 1.0f;
		_scaleY = 1.0f;
		_scaleX = 1.0f;
		_transY = 0.0f;
		_transX = 0.0f;
		for (int i = 0; i < 8; i++) {
			_temps[i] = Positions[i];
		}
	}

	private int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);

		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Repeating the same factor does nothing; a new one reruns setScroll(0, 0) so the committed
	 * offset is clamped again to the new zoom's limits.
	 */
	public void setScale(float factor)
	{
		if (_scaleFactor != factor) {
			_scaleFactor = factor;
			setScroll(0, 0);
		}
	}

	/**
	 * The arguments are the total pixel distance since the drag began, so each call recomputes
	 * _trans from _temps rather than adding to it.
	 */
	public void setScroll(float scrollX, float scrollY)
	{
		// Pixels become texture units; a 100 px drag on a 1000 px wide view at zoom 2 gives 0.05.
		_transX = scrollX / (_viewWidth * _scaleFactor);
		_transY = scrollY / (_viewHeight * _scaleFactor);

		// Keep the visible texture region inside the frame at the current zoom
		float x = _temps[2] + _transX;
		float y = _temps[1] + _transY;
		// Bounds are 1 plus or minus (0.5 - 0.5 / zoom): at zoom 2 they are 0.75 and 1.25, so the
		// right-edge u and bottom-edge v can move at most 0.25 from 1, and at zoom 1 both are 1
		// and any pan is undone.
		float ofs1 = 1.0f - (0.5f - 0.5f / _scaleFactor);
		float ofs2 = 1.0f + (0.5f - 0.5f / _scaleFactor);
		// The offset is corrected rather than x itself, so all four corners shift together.
		if (x < ofs1) {
			_transX += ofs1 - x;
		} else if (x > ofs2) {
			_transX -= x - ofs2;
		}
		if (y < ofs1) {
			_transY += ofs1 - y;
		} else if (y > ofs2) {
			_transY -= y - ofs2;
		}

		_trans[0] = _temps[0] + _transX;
		_trans[1] = _temps[1] + _transY;
		_trans[2] = _temps[2] + _transX;
		_trans[3] = _temps[3] + _transY;
		_trans[4] = _temps[4] + _transX;
		_trans[5] = _temps[5] + _transY;
		_trans[6] = _temps[6] + _transX;
		_trans[7] = _temps[7] + _transY;

		// clear resets position and limit so the eight floats overwrite from the start, then
		// position 0 lets GL read them from the beginning.
		_positions.clear();
		_positions.put(_trans);
		_positions.position(0);
	}

	/**
	 * Folds the finished drag into the base coordinates; the offset was already clamped, so the
	 * new base stays within bounds, and setScroll(0, 0) then rebuilds _trans from it.
	 */
	public void setScrollDone()
	{
		_temps[0] += _transX;
		_temps[2] += _transX;
		_temps[4] += _transX;
		_temps[6] += _transX;
		_temps[1] += _transY;
		_temps[3] += _transY;
		_temps[5] += _transY;
		_temps[7] += _transY;
		setScroll(0, 0);
	}

	public void setVideoSize(int width, int height)
	{
		_videoWidth = width;
		_videoHeight = height;
		// These sizes are half-height frames, so the height counts double
		if ((width == 704 && height == 240) ||
			(width == 704 && height == 288) ||
			(width == 720 && height == 240) ||
			(width == 720 && height == 288)) {
			// For example, 720 by 240 gives 720 / 480 = 1.5 instead of 3.0.
			_videoRatio = (float)_videoWidth / (_videoHeight * 2);
		} else {
			_videoRatio = (float)_videoWidth / _videoHeight;
		}
	}

	public void setVideoLoss(boolean loss)
	{
		// Loss forces a 320 by 240 size, ratio 1.333; clearing loss keeps whatever size was set
		// last.
		if (loss) {
			_videoWidth = 320;
			_videoHeight = 240;
			_videoRatio = (float)_videoWidth / _videoHeight;
		}
		_videoLoss = loss;
	}

	public boolean isVideoLoss()
	{
		return _videoLoss;
	}

	public int getChannel()
	{
		return _channel;
	}

	public void saveImage()
	{

	}

	public void ptzAction(int action)
	{

	}
}
