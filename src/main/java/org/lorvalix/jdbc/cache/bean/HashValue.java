package org.lorvalix.jdbc.cache.bean;

/**
 * 哈希值
 */
public interface HashValue {
	/**
	 * 精确值
	 */
	public class ExactValue implements HashValue {
		private Object value;
		/**
		 * 构造函数
		 * 
		 * @param value
		 *            值
		 */
		public ExactValue(Object value) {
			this.value = value;
		}
		/**
		 * 获取值
		 * 
		 * @return 值
		 */
		public Object getValue() {
			return value;
		}
	}
	
	/**
	 * 参数位置
	 */
	public class InParam implements HashValue {
		/**
		 * Position of a statement parameter, in contrast to ExactValue, which holds the value
		 * itself.
		 */
		private int index;
		/**
		 * 构造方法
		 * 
		 * @param index
		 *            参数索引
		 */
		public InParam(int index) {
			this.index = index;
		}

		/**
		 * 获取参数索引
		 * 
		 * @return 参数索引
		 */
		public int getIndex() {
			return index;
		}
	}
}
