/*
 * Runs submitted tasks on a fixed pool of worker threads; extra tasks wait in an unbounded
 * first-in, first-out queue until a thread frees up.
 */
package app.ui;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskRunner {

	private ThreadPoolExecutor executor = null;
	
    public TaskRunner(){
        configurePool(2);
    }
    
	public TaskRunner(int poolSize){
        // A size of zero or less falls back to two threads, e.g. TaskRunner(-3) gets 2.
        configurePool(poolSize > 0 ? poolSize : 2);
	}
	
	private void configurePool(int poolSize){
        executor = new ThreadPoolExecutor(poolSize,poolSize,0,
				                          TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
	}
	
	public void execute(Runnable task){
		executor.execute(task);
	}
	
}
