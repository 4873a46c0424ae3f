/*
 * Computes a greedy nearest-neighbour visiting order over a weighted adjacency matrix. The walk
 * starts at node 0 and backtracks through a stack when the current node has no unvisited
 * neighbour.
 */
package com.solrevex.extension.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TS 
{
	 String s="";
    private int numberOfNodes;
    private Stack<Integer> stack;
  
    public TS()
    {
        stack = new Stack<Integer>();
    }
    
    List<Integer> l = new ArrayList<Integer>();

   /**
    * Entries of zero or less count as no edge. For [[0,2,5],[2,0,1],[5,1,0]] the walk goes from 0
    * to 1 (cost 2), then to 2 (cost 1), then pops back to the start and returns [0, 1, 2]. The
    * result list l is a field, so a second call on the same instance appends to it.
    */
   public List<Integer> tsp(double adjacencyMatrix[][])
    {
        numberOfNodes = adjacencyMatrix[0].length;
        int[] visited = new int [numberOfNodes];
        visited[0] = 1;
        stack.push(0);
    int i = 0;
    int dst = 0;
    double min = Integer.MAX_VALUE;
    boolean minFlag = false;
    
    l.add(0);
        // greedy nearest-neighbour walk: always move to the closest unvisited node
        while (!stack.isEmpty())
        {
        	int element = stack.peek();
            i = 0;
            min = Double.MAX_VALUE;
            while (i < numberOfNodes)
            {
                if (adjacencyMatrix[element][i] > 0 && visited[i] == 0)
                {
                    if (min > adjacencyMatrix[element][i])
                    {
                        min = adjacencyMatrix[element][i];
                        dst = i;
                        minFlag = true;
                    }
                }
                i++;
            }
            if (minFlag)
            {
                visited[dst] = 1;
                stack.push(dst);
                l.add(dst);
                minFlag = false;
                continue;
            }
            stack.pop();
        }
        return l;
    }
    
   
}
