public final class CameraTwo
{
	public static int currentX;
	public static int currentY;
	public static int targetX;
	public static int targetY;
	
	public static int followEnabled = 1;
	
	// shaking
	public static int shakeDx;
	public static int shakeDy;
	public static int shakeTimer;
	public static int shakeRemaining;
	
	public static void follow(int tx, int ty, int mode)
	{
		// The target centres the view on (tx, ty); mode 1 instead adds this to the current target
		// as a relative move.
		int newTargetX = tx - (Camera.clipW >> 1);
		int newTargetY = ty - (Camera.clipH >> 1);
		
		if (mode == 1)
		{
			newTargetX = newTargetX + targetX;
			newTargetY = newTargetY + targetY;
		}
		
		// The clamp keeps the view inside the map, one pixel short of the far edge.
		int maxX = Camera.worldWidth - Camera.clipW - 1;
		int maxY = Camera.worldHeight - Camera.clipH - 1;
		
		if (newTargetX < 0)
		{
			newTargetX = 0;
		}
		else if (newTargetX > maxX)
		{
			newTargetX = maxX;
		}
		
		if (newTargetY < 0)
		{
			newTargetY = 0;
		}
		else if (newTargetY > maxY)
		{
			newTargetY = maxY;
		}
		
		targetX = newTargetX;
		targetY = newTargetY;

		// When following is on, the camera jumps straight to the target; otherwise update eases
		// toward it.
		if (followEnabled == 1)
		{
			currentX = targetX;
			currentY = targetY;
			Camera.setPosition(currentX, currentY);
		}
	}
	
	public static void startShake(int dx, int dy, int time)
	{
		shakeDx = dx;
		shakeDy = dy;
		shakeRemaining = time;
		shakeTimer = time;
	}
	
	public static void update(int dt)
	{
		boolean moved = false;
		int step;
		
		if (currentX != targetX || currentY != targetY)
		{
			if (currentX != targetX)
			{
				// arithmetic shift = fraction of the way
				if (GameEngine.fadeAmount == 0)
					step = targetX - currentX >> 2;
				else
					step = targetX - currentX >> 4;
					
				// Once the shift reaches 0, it steps one pixel so the camera always arrives.
				if (step != 0)
					currentX += step;
				else if (targetX > currentX)
					++currentX;
				else
					--currentX;
			}
			
			if (currentY != targetY)
			{
				if (GameEngine.fadeAmount == 0)
					step = targetY - currentY >> 2;
				else
					step = targetY - currentY >> 4;
					
				if (step != 0)
					currentY += step;
				else if (targetY > currentY)
					++currentY;
				else
					--currentY;
			}
			
			moved = true;
		}
		
		if (shakeRemaining > 0)
		{
			// flip the shake offset every 100 units of elapsed time
			if (shakeTimer - shakeRemaining >= 100)
			{
				currentX += shakeDx;
				currentY += shakeDy;
				shakeDx = -shakeDx;
				shakeDy = -shakeDy;
				
				int maxX = Camera.worldWidth - Camera.clipW - 1;
				int maxY = Camera.worldHeight - Camera.clipH - 1;
				
				// After shaking the position is clamped again so the view stays inside the map.
				if (currentX < 0)
					currentX = 0;
				else if (currentX > maxX)
					currentX = maxX;
				if (currentY < 0)
					currentY = 0;
				else if (currentY > maxY)
					currentY = maxY;
					
				shakeTimer -= 100;
			}
			
			shakeRemaining -= dt;
			moved = true;
		}
		
		if (moved)
		{
			Camera.setPosition(currentX, currentY);
		}
	}
}
